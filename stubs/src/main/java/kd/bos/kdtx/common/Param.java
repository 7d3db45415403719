/*
 * Stand-in for the Cosmic platform interface kd.bos.kdtx.common.Param: the parameter of a
 * distributed-transaction step.
 */
package kd.bos.kdtx.common;

public interface Param {
}
