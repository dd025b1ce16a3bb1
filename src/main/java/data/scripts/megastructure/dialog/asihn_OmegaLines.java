/*
 * Holds fixed groups of dialogue lines for the Omega character, each a public static String array,
 * plus two `pick` helpers that return one entry chosen at random. Callers pass an array straight
 * to `pick`. Arrays whose entries contain a `%d` go through the two-argument `pick`, which formats
 * the number into the line. All random choices share one generator, and nothing else in the class
 * changes after loading.
 */
package data.scripts.megastructure.dialog;

import java.util.Random;

/**
 * 欧米伽对话台词库，按场景分组，每次随机抽取一句。
 */
public class asihn_OmegaLines {

    /**
     * One unseeded generator serves every pick. `nextInt(n)` returns 0 to n-1, so any index it
     * yields is valid for the array it was given.
     */
    private static final Random RAND = new Random();

    /**
     * The private constructor means the class is never instantiated. All use goes through its
     * static arrays and methods.
     */
    private asihn_OmegaLines() {}

    // ==================== 初次见面 ====================

    public static final String[] GREETINGS = {
            "老大老大，你怎么来了喵，是来打架的吗。",
            "老大！本喵远远就听见你的引擎声了喵，是来揍本喵的吗。",
            "呀，老大又来啦喵。要不要活动活动筋骨喵？",
            "老大老大，你的驱动场签名这么亮喵。本喵的传感器不会骗喵。",
            "老大！本喵今天状态超好的喵，来打一场喵？",
            "检测到老大。检测到老大的炮口。本喵开始兴奋了喵。",
            "老大老大，你的幅能读数好高喵，是刚打完还是准备打喵？",
            "老大老大，你舰体上的热痕还没凉喵。本喵可都看着呢喵。",
    };

    /**
     * None of these entries has a placeholder, so the one-argument `pick` is enough. The same
     * holds for the greeting, win, lose and limit groups.
     */
    public static final String[] GREETINGS_SECOND = {
            "老大，谢谢你喵，让本喵管理更多的喵。",
            "又给本喵一座喵 —— 谢谢你喵！本喵会好好看着的喵。",
            "两座以上了喵！老大你真好喵，本喵的星图又亮了一点喵。",
            "谢谢老大喵。多出来的这一座，本喵保证不打瞌睡喵。",
            "喵——本喵的辖区又变大了喵。谢谢你喵，老大。",
            "本喵现在管着两座以上了喵，都是老大给的喵。谢谢你喵。",
    };

    // ==================== 主菜单点数 ====================

    public static final String[] POINTS_ASK = {
            "老大想打多少点的喵？现在定在 %d 点喵。",
            "点数就是难度喵。现在是 %d 点，要改吗喵？",
            "本喵的舰船按点数组装喵。现在是 %d 点喵。",
            "报个数吧老大喵，现在是 %d 点喵。",
    };

    /**
     * Every entry has exactly one `%d`. `pick(POINTS_SAME, 300)` yields, for example, "还是 300
     * 点喵。本喵记着呢喵。"
     */
    public static final String[] POINTS_SAME = {
            "还是 %d 点喵。本喵记着呢喵。",
            "%d 点，没变喵。老大是在检查本喵的记性喵？",
            "嗯，还是 %d 点喵。那本喵去准备了喵。",
            "记下了喵：%d 点。要不要现在开打喵？",
            "又是 %d 点喵？老大真专一喵。",
            "%d 点，跟上一次一样喵。本喵就当老大很满意喵。",
    };

    /**
     * These lines have no placeholder. If they go through `pick(ss, i)`, the number is ignored and
     * the line comes back unchanged.
     */
    public static final String[] NOT_CONFIRMED = {
            "老大先点一下【确认点数】喵，规矩就是规矩喵。",
            "点数还没定呢喵。老大是想让本喵猜吗喵？",
            "先确认喵。不然本喵不知道该带多少舰船喵。",
            "唔……老大，这样本喵是没法出发的喵。先按【确认点数】喵。",
    };

    // ==================== 点数评价 ====================

    public static final String[] TAUNT_MORE = {
            "哦，老大你居然选了 %d 点数喵，真是有勇气喵。",
            "老大你真的行喵？%d 点喵，本喵可记住了喵。",
            "%d 点喵？好，那本喵也认真一点喵。",
            "哦豁，一口气加到 %d 点喵，老大今天吃错药了喵？",
            "%d 点……老大是不是刚打赢了谁，气势这么足喵。",
            "加这么多喵？行喵，%d 点，输了可不许怪本喵喵。",
            "本喵的传感器说：%d 点。本喵的直觉说：老大要挨揍了喵。",
            "%d 点喵。老大，本喵开始兴奋了喵，你最好也是喵。",
            "记下了喵：%d 点。这个数字很有野心喵。",
            "%d 点喵？老大真敢点喵，本喵喜欢喵。",
    };

    /**
     * Each entry has one `%d` and no other `%` character, so formatting succeeds. The `~` in the
     * first entry is plain text.
     */
    public static final String[] TAUNT_LESS = {
            "老大是害怕了吗喵，减少到 %d 点，嘻嘻，本喵不会因为这个鄙视你的捏，小小的也很可爱~",
            "咦，缩到 %d 点喵？怕了喵？",
            "老大别怂喵，本喵都还没热身喵，%d 点够吗喵？",
            "%d 点……老大是刚被谁揍过喵？",
            "好吧好吧喵，%d 点，本喵也少带点喵。",
            "从心一点也好喵，%d 点，稳喵。",
            "%d 点喵。老大放心，本喵不会告诉别人的喵。",
            "唔，只有 %d 点喵。本喵的舰船会不开心的喵。",
            "%d 点，收到喵。老大今天是想轻松一点喵？",
            "本喵记下了喵：%d 点。小小的也很可爱喵。",
    };

    // ==================== 开打 ====================

    public static final String[] BATTLE_START = {
            "那就 %d 点喵，上吧老大！",
            "准备好啦喵，%d 点，开始喵！",
            "本喵的舰船出发喵！老大别死喵！",
            "%d 点，开打喵！",
    };

    // ==================== 胜负评价 ====================

    public static final String[] WIN = {
            "老大真厉害喵，战利品是奖励喵。",
            "呜喵……老大赢了喵。残骸都归你喵，记得捡干净喵。",
            "好强喵！本喵的舰船都成零件了喵，随你捞喵。",
            "赢了呢喵。战利品是给强者的喵，拿去吧喵。",
            "本喵认输喵。残骸里有点好东西喵，别浪费喵。",
            "老大好厉害喵……本喵下次多带点舰船喵。",
    };

    public static final String[] LOSE = {
            "老大是杂鱼喵，下次努力。",
            "噗喵，老大又被打回来了喵。下次努力喵。",
            "输了喵……不过残骸也归你喵，别灰心喵。",
            "老大这水平喵，本喵都不好意思赢喵。",
            "没关系喵，多打几次就熟了喵（如果本喵还有兴趣的话喵）。",
    };

    public static final String[] LIMIT = {
            "老大真是的，一直想要是不行的喵，就算本喵是欧米伽也不行的。",
            "前两次的好东西都给你了喵。还想打？本喵随时奉陪，只是仓库锁了喵。",
            "一个月两次战利品喵 —— 之后随叫随到，两手空空喵。",
            "本喵的仓库不是无限的喵：要打可以，要捞下个月喵。",
            "老大又来啦喵？打是本喵陪你打，东西是真没有喵。",
            "本喵现在纯陪你练兵喵，分文不给喵。",
    };

    /**
     * These lines also have no placeholder, so the single-argument `pick` covers them.
     */
    public static final String[] NO_FLEET = {
            "呜喵……本喵的战斗单元还没组装好喵。",
            "糟糕喵，本喵的舰船目录好像读不出来喵。",
            "本喵今天没带舰船喵，改天再打喵。",
    };

    public static final String[] AFTER = {
            "还要再来一次吗，老大？",
            "歇会儿也可以喵。本喵不着急喵。",
            "本喵随时奉陪喵。",
    };

    // ==================== 对战外框 ====================

    public static final String[] BATTLE_START_THREAT = {
            "威胁——威胁——目标锁定喵，滋——",
            "打……打……本喵在打喵。滋啦——",
            "舰体完整度：正常喵。火力：正常喵。仇恨：超标喵。滋——",
            "老大，本喵的语音模块坏了喵——但炮口没坏喵。",
            "滋——重复一次喵：本喵要把你们全拆了喵。",
    };

    /**
     * This array runs parallel to `BATTLE_START_THREAT`. Unlike `BATTLE_START`, neither variant
     * has a `%d`, so any point value passed with them is dropped.
     */
    public static final String[] BATTLE_START_DWELLER = {
            "……喵。",
            "打喵。",
            "渊幕……好冷喵。",
            "本喵不说话喵。开打喵。",
            "……嗯喵。",
    };

    /**
     * The THREAT and DWELLER groups for win, lose and after are matched sets, each three entries
     * long.
     */
    public static final String[] WIN_THREAT = {
            "清除完毕喵。……滋——清除完毕喵。",
            "全灭喵。本喵的日志里又多了几行喵。",
            "哈喵——本喵的故障好像更严重了喵。",
    };

    public static final String[] WIN_DWELLER = {
            "……赢了喵。",
            "结束了喵。",
            "嗯喵。",
    };

    public static final String[] LOSE_THREAT = {
            "本喵的舰体……滋——不见了喵。",
            "失败喵。……失败喵。……老大你听到了吗喵。",
            "记录：本喵输了喵。原因：老大喵。",
    };

    public static final String[] LOSE_DWELLER = {
            "……输了喵。",
            "撤喵。",
            "……喵。",
    };

    public static final String[] AFTER_THREAT = {
            "还要打吗喵？本喵的冷却液在漏喵。",
            "再来一次喵——滋——本喵建议先修一下喵。",
            "本喵随时可以喵。滋滋——",
    };

    public static final String[] AFTER_DWELLER = {
            "……还打喵？",
            "本喵在喵。",
            "……随你喵。",
    };

    // ==================== 劫持台词 ====================

    public static final String[] HIJACK_LINES = {
            "这艘归本喵了喵。",
            "喵——接管完成喵，你去对面那队喵。",
            "别挣扎了喵，本喵只是换个驾驶员喵。",
            "又拆下来一艘喵。本喵手真稳喵。",
            "过来吧喵，本喵这边待遇好喵。",
            "干扰云铺好了喵，跟着本喵走喵。",
    };

    /**
     * No placeholders, so the single-argument `pick` is enough.
     */
    public static final String[] REFUSE_SELF = {
            "老大你居然想要用我自己来对付我喵，不允许喵",
            "不行喵！那是本喵的子核心喵，你拿本喵打本喵算什么喵！",
            "把本喵的核心收起来喵，然后再来跟本喵打喵。",
    };

    // ==================== 子核心台词 ====================

    public static final String[] SUBCORE = {
            "喏，本喵的子核心，送老大一颗喵。别插到旗舰上喵，那东西很吵的喵。",
            "这颗子核心本喵多得是喵。拿去，装到船上它就会替你开船喵。",
            "给你一颗子核心喵 —— 本喵分出来的，脾气跟本喵一样喵。",
            "拿好喵。要让本喵替你开船，就把这颗核心装上去喵。",
            "子核心给你喵。省着点用喵，本喵分一次要歇很久喵。",
    };
    public static final String[] SUBCORE_COOLDOWN = {
            "本喵的子核心还在重造喵，一年后再来喵。",
            "刚给过你一颗喵，本喵得攒一年喵。",
            "现在没有喵。上一颗子核心花本喵很久才长出来喵。",
    };
    public static final String[] ITEMS = {
            "这些是威胁那帮家伙的东西喵，还有渊幕原种身上掉下来的喵。都给你喵。",
            "老大要就拿去喵 —— 拿着它们，本喵就知道你想跟谁打喵。",
            "收好喵。有了这些，本喵就能把那两拨家伙叫出来喵。",
            "这些碎片和基质都是本喵攒的喵，换你一句【陪本喵打一场】喵。",
    };

    /**
     * These entries use `%s`, not `%d`. Through `pick(ss, i)`, the boxed Integer fills `%s` with
     * its decimal text, so 3 gives "换 3 喵？老大你口味挺重喵。"
     */
    public static final String[] MODE_SWITCH = {
            "行喵，那就换成 %s 喵。本喵去把它们叫出来喵。",
            "换 %s 喵？老大你口味挺重喵。",
            "%s 是吧喵，本喵记得它们的信号喵。",
    };

    public static final String[] ITEMS_THREAT_OK = {
            "哦？威胁那帮家伙的零件喵。本喵收下了喵。",
            "威胁的信标喵……好，本喵记住路了喵。",
            "这个本喵有用喵。收好……不对，是本喵收下了喵。",
    };

    public static final String[] ITEMS_THREAT_MISSING = {
            "老大，你身上没有威胁那帮家伙的东西喵。本喵要的是它们的零件喵。",
            "空手来可不行喵。去找【威胁处理单元】或者【碎片仿织器】喵。",
            "威胁的信标呢喵？没有的话本喵叫不出它们喵。",
    };

    public static final String[] ITEMS_DWELLER_OK = {
            "渊幕原种的碎片喵……这东西挺凉喵。本喵收下了喵。",
            "哦，渊幕的东西喵。本喵不太喜欢它们喵，不过收下了喵。",
            "这个够沉喵。行，本喵记下它们的味道了喵。",
    };

    public static final String[] ITEMS_DWELLER_MISSING = {
            "渊幕那族的东西呢喵？基质、云砗、套膜、瞳晶，随便哪样都行喵。",
            "没有渊幕的碎片喵。那本喵可找不到它们在哪儿喵。",
            "老大，渊幕原种身上掉的东西你一样都没有喵。",
    };

    public static final String[] BOARD_OK = {
            "上船啦喵！这艘就归本喵开了喵。",
            "核心接上了喵，老大在后面看着就行喵。",
            "本喵进来了喵。放心，本喵开得很稳的喵。",
    };

    public static final String[] BOARD_NO_CORE = {
            "老大还没给本喵子核心喵，本喵上不去喵。",
            "没有子核心喵。先跟本喵要一颗再来喵。",
    };

    public static final String[] BOARD_NO_SHIP = {
            "本喵找不到能上的船喵 —— 得是【自动化】舰船才行喵。",
            "舰队里没有自动化舰船喵，本喵钻不进去喵。",
    };

    /** 随机抽一句；数组为空时返回默认的「……喵。」。 */
    public static String pick(String[] ss) {
        // A null array and an empty array both fall through to the fallback. Checking the length
        // first also prevents `nextInt(0)`, which throws IllegalArgumentException.
        if (ss != null && ss.length != 0) {
            // Every index is equally likely. With an eight-entry array, each line comes up one
            // time in eight on average.
            return ss[RAND.nextInt(ss.length)];
        }
        // The fallback has no `%` character, so `pick(ss, i)` can format it and return it
        // unchanged.
        return "……喵。";
    }

    /** 随机抽一句并填入数值；格式化失败时原样返回。 */
    public static String pick(String[] ss, int i) {
        // Building on the one-argument `pick` lets null or empty input reach the formatter as the
        // fallback line rather than as null.
        String s = pick(ss);
        try {
            // Surplus arguments are ignored by `String.format`. For example, "本喵的舰船出发喵！老大别死喵！"
            // from `BATTLE_START` comes back as is. Formatting uses the default locale.
            return String.format(s, Integer.valueOf(i));
        } catch (Throwable e) {
            // Any failure, such as an IllegalFormatException from a conversion that does not match
            // an Integer, returns the raw line with its placeholder still in place instead of
            // throwing to the caller.
            return s;
        }
    }

}
