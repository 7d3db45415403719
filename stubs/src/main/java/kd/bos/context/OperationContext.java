/*
 * Stand-in for the Cosmic platform class kd.bos.context.OperationContext: the context of the form
 * operation in progress; null unless the host sets one. Holds only the members this project calls.
 */
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String appId;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
