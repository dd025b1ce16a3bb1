/*
 * Megastructures defined in code rather than in data/config/asihn_megastructures.json: the
 * faction-only structures the mission chains have built for their factions. The loader lays these
 * over the JSON entries with the same id; missions look them up here directly.
 */
package data.scripts.megastructure;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** 代码注册的巨构定义（任务专属，玩家不可自建） */
public class asihn_MegastructureRegistry {

    private static final Map<String, asihn_MegastructureSpec> SPECS = new LinkedHashMap<String, asihn_MegastructureSpec>();

    static {
        // 卢德教会大教堂：建在 Gilead 所在星系
        asihn_MegastructureSpec cathedral = spec("asihn_cathedral", "卢德大教堂", "luddic_church", 60f, 900);
        cathedral.description = "卢德教会委托建造的大教堂。每个月都可以前往参加弥撒。";
        register(cathedral);
        // 霸主军港：建在 Naraka 星系
        asihn_MegastructureSpec port = spec("asihn_hegemony_port", "霸主军港", "hegemony", 60f, 910);
        port.description = "霸主委托建造的军港。每月可从这里调拨防御舰队或订购舰船。";
        register(port);
    }

    private asihn_MegastructureRegistry() {}

    private static asihn_MegastructureSpec spec(String id, String name, String faction, float days, int order) {
        asihn_MegastructureSpec s = new asihn_MegastructureSpec();
        s.id = id;
        s.name = name;
        s.factionOnly = faction;
        s.days = days;
        s.order = order;
        s.site = asihn_MegastructureSpec.SITE_STABLE;
        s.entity = id;
        s.orbit = asihn_MegastructureSpec.ORBIT_PLAIN;
        s.market = false;
        return s;
    }

    private static void register(asihn_MegastructureSpec s) { SPECS.put(s.id, s); }

    /** 全部代码注册项（只读） */
    public static Map<String, asihn_MegastructureSpec> registered() {
        return Collections.unmodifiableMap(SPECS);
    }

    /** 按 id 取注册项；未注册返回 null */
    public static asihn_MegastructureSpec get(String id) {
        return id == null ? null : SPECS.get(id);
    }
}
