/*
 * Stand-in for the Cosmic platform enum kd.bos.entity.validate.ErrorLevel.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
