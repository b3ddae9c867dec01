/*
 * Loads each argument with Class.forName for the class check, which also runs that class's static
 * initializer. A name that cannot be loaded still gets the name-based blacklist and exclusion
 * checks.
 */
package kd.bos.mservice.common.serialization;

/**
 * 示例：逐个打印参数中类名的黑名单与剔除结果，-D 系统属性即为配置
 */
public class SerializationBlacklistExample {

    public static void main(String[] args) {
        SerializationBlacklistConfig config = new SerializationBlacklistConfig();
        for (String className : args) {
            String byClass;
            try {
                byClass = String.valueOf(config.isBlacklist(Class.forName(className)));
            } catch (ClassNotFoundException e) {
                // The text is printed in place of the class verdict, and the loop goes on to the
                // next argument.
                byClass = "class not loadable";
            }
            System.out.println(className + ": isBlacklist(Class)=" + byClass
                    + ", isBlacklist(String)=" + config.isBlacklist(className)
                    + ", isBlacklistExclude(String)=" + config.isBlacklistExclude(className));
        }
    }
}
