/*
 * Stand-in for the Cosmic platform interface kd.bos.entity.operate.result.IOperateInfo: one error of
 * an operation. Holds only the members this project calls.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getErrorCode();

    String getMessage();
}
