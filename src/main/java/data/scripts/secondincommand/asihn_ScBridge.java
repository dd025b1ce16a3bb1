/*
 * Reports whether the Second In Command classes can be loaded. It probes once and then caches the
 * result for every later caller.
 */
package data.scripts.secondincommand;

/**
 * 跨 mod 检测桥接。检测"对方 mod 的 API 类是否在 classpath 上"。
 *
 * 对方缺失或类无法加载时一律当作"未安装"，从不抛出。
 */
public final class asihn_ScBridge {

    private asihn_ScBridge() {
    }

    /**
     * Null means the probe has not run yet; after the first isInstalled call it holds the cached
     * answer.
     */
    private static Boolean present = null;

    /** 检测第二副官 mod 是否已加载（其 SCData 类在 classpath 上）。惰性，只检测一次。 */
    public static boolean isInstalled() {
        if (present != null) return present;
        boolean ok = false;
        // Any Throwable, including class-loading errors as well as ClassNotFoundException, counts
        // as "not installed".
        try {
            Class.forName("second_in_command.SCData");
            ok = true;
        } catch (Throwable ignored) {
        }
        present = ok;
        return present;
    }

    /** 第二副官 mod 是否已加载（桥接层是否有效）。 */
    public static boolean isActive() {
        return isInstalled();
    }
}
