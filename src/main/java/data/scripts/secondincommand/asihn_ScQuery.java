/*
 * Lets the rest of the mod read this aptitude's state from Second In Command. Every entry point
 * catches all Throwables, so callers get -1 or false instead of an exception when the mod or its
 * data is unavailable.
 */
package data.scripts.secondincommand;

import second_in_command.SCData;
import second_in_command.SCUtils;

/**
 * 副官技能反向查询：给主 mod 读取副官技能的等级 / 激活状态。
 *
 * 等级映射：
 *   -1 = 不可用（副官 mod 未装 / 本专长未激活 / 查询出错）
 *   0  = 专长激活但该单项技能未点
 *   1  = 该单项技能已激活
 *   2  = 起源技能（专长激活即给 2）
 */
public final class asihn_ScQuery {

    /** 在 Second In Command 里注册的专长 id。 */
    public static final String APTITUDE_ID = "asihn_mega";

    private asihn_ScQuery() {
    }

    /**
     * 某个单项（或起源本身）的副官技能等级。
     *
     * - 起源 asihn_mega_start：专长激活时为 2
     * - 其余单项：已激活 1 / 未激活 0
     *
     * 副官 mod 缺失 / 本专长未激活 → -1
     */
    public static int levelOf(String skillId) {
        try {
            SCData data = SCUtils.getPlayerData();
            if (data == null) return -1;
            // An inactive aptitude returns -1 for every skill, including the origin, so -1 cannot
            // tell a missing mod apart from an unselected aptitude.
            if (!data.isAptitudeActive(APTITUDE_ID)) return -1;

            // The origin skill never consults isSkillActive; an active aptitude alone is enough to
            // report 2.
            if ("asihn_mega_start".equals(skillId)) {
                return 2;
            }
            return data.isSkillActive(skillId) ? 1 : 0;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** 副官 mod 当前是否有本专长且处于激活状态。 */
    public static boolean aptitudeActive() {
        try {
            SCData data = SCUtils.getPlayerData();
            return data != null && data.isAptitudeActive(APTITUDE_ID);
        } catch (Throwable t) {
            return false;
        }
    }
}
