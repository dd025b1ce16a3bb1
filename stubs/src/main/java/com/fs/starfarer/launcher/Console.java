/*
 * Stand-in for the game itself: a console that plays the host's part. It reads mod_info.json,
 * loads the mod plugin by its class name, builds the host's core sector on `new`, and serves the
 * commands README lists, one a line from stdin (a file piped in works too).
 */
package com.fs.starfarer.launcher;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.AICoreAdminPlugin;
import com.fs.starfarer.api.campaign.AICoreOfficerPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.StoryPointActionDelegate;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.IndustrySpecAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MutableCommodityQuantity;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.campaign.listeners.IndustryOptionProvider;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.campaign.BaseLocation;
import com.fs.starfarer.campaign.Entity;
import com.fs.starfarer.campaign.Factory;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.dialog.BarDialogPlugin;
import com.fs.starfarer.campaign.dialog.Dialog;
import com.fs.starfarer.campaign.dialog.EngagementDialogPlugin;
import com.fs.starfarer.campaign.dialog.RuleDialogPlugin;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.campaign.ui.Button;
import com.fs.starfarer.campaign.ui.Panel;
import com.fs.starfarer.campaign.ui.Tooltip;
import com.fs.starfarer.loading.Settings;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.json.JSONObject;
import second_in_command.SCOfficerScreen;

public class Console {
    private final Path root;
    private final List<String> mods;
    private final PrintStream out;
    private BaseModPlugin plugin;
    private Sector sector;
    private Settings settings;

    public Console(Path root, List<String> mods, PrintStream out) {
        this.root = root;
        this.mods = mods;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        org.apache.log4j.BasicConfigurator.configure(new org.apache.log4j.ConsoleAppender(
                new org.apache.log4j.PatternLayout("%-5p %c{1}: %m%n"), org.apache.log4j.ConsoleAppender.SYSTEM_ERR));
        List<String> mods = new ArrayList<>();
        Path root = Path.of(".");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--mods") && i + 1 < args.length) mods.addAll(Arrays.asList(args[++i].split(",")));
            else if (args[i].equals("--root") && i + 1 < args.length) root = Path.of(args[++i]);
        }
        Console c = new Console(root, mods, new PrintStream(System.out, true, StandardCharsets.UTF_8));
        c.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public Sector getSector() { return sector; }
    public BaseModPlugin getPlugin() { return plugin; }

    public void run(BufferedReader in) throws IOException {
        out.println("控制台就绪。输入命令（new, load, advance, show, market, ... quit）。");
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            if (line.equals("quit")) break;
            execute(line);
        }
    }

    public void execute(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            if (!a[0].equals("new") && sector == null) { out.println("先输入 new 开始新游戏。"); return; }
            switch (a[0]) {
                case "new" -> newGame();
                case "load" -> load();
                case "advance" -> advance(Float.parseFloat(a[1]));
                case "show" -> show(a.length > 1 ? a[1] : null);
                case "market" -> market(a[1]);
                case "mem" -> mem(a);
                case "give" -> give(a[1], Float.parseFloat(a[2]));
                case "skill" -> { sector.getPlayerStats().setSkillLevel(a[1], Float.parseFloat(a[2])); out.println("技能 " + a[1] + " = " + a[2]); }
                case "colonize" -> colonize(a[1]);
                case "build" -> build(a[1], a[2]);
                case "options" -> options(a);
                case "improve" -> improve(a[1], a[2]);
                case "install" -> install(a[1], a[2], a[3]);
                case "store" -> store(a[1], a[2], Float.parseFloat(a[3]));
                case "goto" -> goTo(a[1]);
                case "interact" -> interact(a[1]);
                case "talk" -> talk(a[1]);
                case "bar" -> { MarketAPI m = findMarket(a[1]); sector.getCampaignUI().showInteractionDialog(new BarDialogPlugin(m), m.getPrimaryEntity()); }
                case "rel" -> { sector.getPlayerFaction().setRelationship(a[1], Float.parseFloat(a[2])); out.println("与 " + a[1] + " 的关系 = " + sector.getPlayerFaction().getRelationshipLevel(a[1])); }
                case "fleet" -> fleet();
                case "captain" -> captain(Integer.parseInt(a[1]), a[2]);
                case "admin" -> admin(a[1], a[2]);
                case "attack" -> sector.getCampaignUI().showInteractionDialog(new EngagementDialogPlugin(), fleetById(a[1]));
                case "pick" -> pick(a);
                case "intel" -> intel(a.length > 1 ? Integer.parseInt(a[1]) : -1);
                case "press" -> press(Integer.parseInt(a[1]), a[2]);
                case "aptitudes" -> out.print(SCOfficerScreen.aptitudes());
                case "officer" -> out.print(a.length > 1 ? SCOfficerScreen.hire(a[1], Arrays.asList(a).subList(2, a.length)) : SCOfficerScreen.officers());
                default -> out.println("未知命令：" + a[0]);
            }
        } catch (RuntimeException e) {
            out.println("错误：" + e);
            Global.getLogger(Console.class).warn("command failed: " + line, e);
        }
        flush();
    }

    private void flush() {
        if (sector == null) return;
        for (String m : sector.getCampaignUI().takeMessages()) out.println("[消息] " + m);
        printDialog();
    }

    // ----- game lifecycle -----

    private void newGame() {
        try {
            settings = new Settings(root, mods);
            Global.setSettings(settings);
            Global.setFactory(new Factory());
            LunaStore.reset();
            RuleDialogPlugin.reset();
            sector = new Sector();
            Global.setSector(sector);
            HostWorld.build(sector, settings);
            plugin = loadPlugin();
            // Only onNewGame and then onGameLoad(true) reach the mod plugin here. The game also
            // calls a mod plugin's onApplicationLoad and its later new-game hooks, such as
            // onNewGameAfterEconomyLoad and onNewGameAfterTimePass.
            if (plugin != null) {
                plugin.onNewGame();
                plugin.onGameLoad(true);
            }
            out.println("新游戏：" + sector.getStarSystems().size() + " 个星系，" + sector.getEconomy().getMarketsCopy().size() + " 个市场，"
                    + sector.getClock());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private BaseModPlugin loadPlugin() throws IOException {
        JSONObject info = new JSONObject(Files.readString(root.resolve("mod_info.json"), StandardCharsets.UTF_8));
        String cls = info.getString("modPlugin");
        try {
            return (BaseModPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            out.println("mod 插件 " + cls + " 还没有编译进来（尚未构建）：只运行宿主游戏。");
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load() {
        // Nothing is read from a save file here. The sector already in memory stays, and only its
        // transient state is dropped before onGameLoad(false). The game instead rebuilds the
        // sector from the save.
        sector.dropTransient();
        if (plugin != null) plugin.onGameLoad(false);
        out.println("已读档：" + sector.getClock());
    }

    public void advance(float days) {
        sector.setPaused(false);   // the player lets time run again (a host screen may have paused it)
        int frames = Math.round(days * 10f);
        for (int i = 0; i < frames; i++) sector.advance(1f);
        out.println("时间：" + sector.getClock() + "，星币 " + Math.round(sector.getPlayerFleet().getCargo().getCredits().get()));
    }

    // ----- looking around -----

    private void show(String systemId) {
        if (systemId == null) {
            for (StarSystemAPI s : sector.getStarSystems()) out.println(s.getId() + "  " + s.getName() + "  实体 " + s.getAllEntities().size());
            CampaignFleetAPI pf = sector.getPlayerFleet();
            out.println("玩家舰队在 " + pf.getContainingLocation().getId() + "，" + pf.getFleetPoints() + " 点");
            return;
        }
        StarSystemAPI s = sector.getStarSystem(systemId);
        if (s == null) { out.println("没有星系 " + systemId); return; }
        for (SectorEntityToken e : s.getAllEntities()) {
            StringBuilder sb = new StringBuilder("  " + e.getId() + "  " + ((Entity) e).kind() + "  " + e.getName());
            if (e.getMarket() != null) sb.append("  市场 ").append(e.getMarket().getId());
            for (String k : e.getMemoryWithoutUpdate().getKeys()) sb.append("  ").append(k).append('=').append(e.getMemoryWithoutUpdate().get(k));
            out.println(sb);
        }
    }

    private MarketAPI findMarket(String id) {
        MarketAPI m = sector.getEconomy().getMarket(id);
        if (m != null) return m;
        SectorEntityToken e = sector.getEntityById(id);
        if (e != null && e.getMarket() != null) return e.getMarket();
        throw new IllegalArgumentException("没有市场 " + id);
    }

    private void market(String id) {
        MarketAPI m = findMarket(id);
        out.println(m.getId() + "  " + m.getName() + "  势力 " + m.getFactionId() + "  规模 " + m.getSize()
                + (m.isPlayerOwned() ? "  玩家所有" : "") + (m.isPlanetConditionMarketOnly() ? "  （仅条件）" : ""));
        StringBuilder c = new StringBuilder("  条件：");
        for (MarketConditionAPI mc : m.getConditions()) c.append(mc.getId()).append(m.isConditionSuppressed(mc.getId()) ? "(压制)" : "").append(' ');
        out.println(c);
        for (Industry i : m.getIndustries()) {
            StringBuilder sb = new StringBuilder("  产业 " + i.getId() + "（" + i.getCurrentName() + "）");
            if (i.isBuilding()) sb.append(" 建造中 ").append(Math.round(i.getBuildOrUpgradeProgress() * 100)).append('%');
            if (i.getAICoreId() != null) sb.append(" 核心 ").append(i.getAICoreId());
            if (i.isImproved()) sb.append(" 已改良");
            if (i.getSpecialItem() != null) sb.append(" 物品 ").append(i.getSpecialItem().getId());
            sb.append(" 供给{");
            for (MutableCommodityQuantity q : i.getAllSupply()) if (q.getQuantity().getModifiedInt() != 0) sb.append(q.getCommodityId()).append(':').append(q.getQuantity().getModifiedInt()).append(' ');
            sb.append("} 需求{");
            for (MutableCommodityQuantity q : i.getAllDemand()) if (q.getQuantity().getModifiedInt() != 0) sb.append(q.getCommodityId()).append(':').append(q.getQuantity().getModifiedInt()).append(' ');
            sb.append("} 维护 ").append(Math.round(i.getUpkeep().getModifiedValue())).append(" 收入 ").append(Math.round(i.getIncome().getModifiedValue()));
            out.println(sb);
        }
        if (!m.getConstructionQueue().getItems().isEmpty()) {
            StringBuilder q = new StringBuilder("  施工队列：");
            m.getConstructionQueue().getItems().forEach(it -> q.append(it.getId()).append(' '));
            out.println(q);
        }
        out.println("  稳定 " + m.getStability().getModifiedValue() + "  收入倍率 " + m.getIncomeMult().getModifiedValue()
                + "  维护倍率 " + m.getUpkeepMult().getModifiedValue() + "  通达 " + m.getAccessibilityMod().computeEffective(0f)
                + "  地面防御 " + m.getStats().getDynamic().getMod("ground_defenses_mod").computeEffective(100f)
                + "  产业上限 " + m.getStats().getDynamic().getMod("max_industries").computeEffective(0f)
                + (m instanceof Market mk ? "  净收入 " + Math.round(mk.getNetIncome()) + "  增长 " + mk.getIncoming().getWeight().getModifiedValue() : ""));
        for (SubmarketAPI s : m.getSubmarketsCopy()) {
            out.println("  " + s.getSpecId() + "：" + s.getCargo().getStacksCopy() + " 船 " + s.getCargo().getMothballedShips().getMembersListCopy().size());
        }
        for (String k : m.getMemoryWithoutUpdate().getKeys()) out.println("  " + k + " = " + m.getMemoryWithoutUpdate().get(k));
    }

    private MemoryAPI memory(String scope) {
        switch (scope) {
            case "global": return sector.getMemoryWithoutUpdate();
            case "player": return sector.getPlayerMemoryWithoutUpdate();
            default:
                SectorEntityToken e = sector.getEntityById(scope);
                if (e != null) return e.getMemoryWithoutUpdate();
                MarketAPI m = sector.getEconomy().getMarket(scope);
                if (m != null) return m.getMemoryWithoutUpdate();
                PersonAPI p = sector.getPerson(scope);
                if (p != null) return p.getMemoryWithoutUpdate();
                throw new IllegalArgumentException("没有这个记忆：" + scope);
        }
    }

    private void mem(String[] a) {
        MemoryAPI m = memory(a[1]);
        String key = a[2].startsWith("$") ? a[2] : "$" + a[2];
        if (a.length > 3) {
            String v = String.join(" ", Arrays.copyOfRange(a, 3, a.length));
            Object value = v.equals("true") || v.equals("false") ? Boolean.valueOf(v) : v.matches("-?\\d+") ? Integer.valueOf(v)
                    : v.matches("-?\\d*\\.\\d+") ? Float.valueOf(v) : v;
            m.set(key, value);
        }
        out.println(a[1] + " " + key + " = " + m.get(key));
    }

    private void give(String id, float qty) {
        CargoAPI cargo = sector.getPlayerFleet().getCargo();
        if (id.equals("credits")) cargo.getCredits().add(qty);
        else if (id.equals("story_points")) sector.getPlayerStats().addStoryPoints((int) qty);
        else if (settings.isCommodity(id)) cargo.addCommodity(id, qty);
        else cargo.addSpecial(new SpecialItemData(id, null), qty);
        out.println("获得 " + id + " x" + qty);
    }

    // ----- colonies and buildings -----

    private void colonize(String planetId) {
        SectorEntityToken e = sector.getEntityById(planetId);
        if (!(e instanceof PlanetAPI planet)) throw new IllegalArgumentException("没有行星 " + planetId);
        MarketAPI m = planet.getMarket();
        if (m == null) {
            m = Global.getFactory().createMarket(planetId + "_market", planet.getName(), 3);
            m.setPrimaryEntity(planet);
            planet.setMarket(m);
        } else if (!m.isPlanetConditionMarketOnly()) {
            throw new IllegalArgumentException("这颗行星已有殖民地");
        }
        // Founding a colony here takes nothing from the fleet's cargo. In the game, founding a
        // colony costs crew, supplies and heavy machinery.
        m.setPlanetConditionMarketOnly(false);
        m.setSize(3);
        m.setFactionId("player");
        m.setPlayerOwned(true);
        planet.setFaction("player");
        m.setSurveyLevel(MarketAPI.SurveyLevel.FULL);
        m.addCondition("population_3");
        m.addIndustry("population");
        m.addIndustry("spaceport");
        m.addSubmarket("storage");
        sector.getEconomy().addMarket(m, true);
        if (!Misc.isPlayerFactionSetUp()) {
            sector.getCampaignUI().showPlayerFactionConfigDialog();
            sector.getMemoryWithoutUpdate().set("$shownFactionConfigDialog", true);
        }
        out.println("建立殖民地 " + m.getId() + "（" + m.getName() + "）");
    }

    private void build(String marketId, String industryId) {
        MarketAPI m = findMarket(marketId);
        IndustrySpecAPI spec = settings.getIndustrySpec(industryId);
        if (spec == null) throw new IllegalArgumentException("没有这个建筑：" + industryId);
        if (m.hasIndustry(industryId) || m.getConstructionQueue().hasItem(industryId)) { out.println("已经有了。"); return; }
        Industry probe = settings.newIndustry(industryId);
        probe.init(industryId, m);
        if (!probe.isAvailableToBuild()) { out.println("无法建造：" + probe.getUnavailableReason()); return; }
        CargoAPI cargo = sector.getPlayerFleet().getCargo();
        if (cargo.getCredits().get() < spec.getCost()) { out.println("星币不足：需要 " + Math.round(spec.getCost())); return; }
        cargo.getCredits().subtract(spec.getCost());
        boolean busy = m.getIndustries().stream().anyMatch(Industry::isBuilding);
        if (busy) {
            m.getConstructionQueue().addToEnd(industryId, (int) spec.getCost());
            out.println("已排入施工队列：" + spec.getName());
        } else {
            m.addIndustry(industryId);
            m.getIndustry(industryId).startBuilding();
            out.println("开工：" + spec.getName() + "，" + Math.round(spec.getBuildTime()) + " 天");
        }
    }

    /** The host's improvement of an industry. */
    private void improve(String marketId, String industryId) {
        Industry ind = findMarket(marketId).getIndustry(industryId);
        if (ind == null) throw new IllegalArgumentException("没有这个产业：" + industryId);
        if (!ind.canImprove() || ind.isImproved()) { out.println("该产业不能改良。"); return; }
        // No story points are spent here, while the game's industry improvement costs story
        // points.
        ind.setImproved(true);
        ind.getMarket().reapply();
        out.println("已改良：" + ind.getCurrentName());
    }

    private void options(String[] a) {
        Industry ind = findMarket(a[1]).getIndustry(a[2]);
        if (ind == null) throw new IllegalArgumentException("没有这个产业：" + a[2]);
        List<IndustryOptionProvider.IndustryOptionData> all = new ArrayList<>();
        for (IndustryOptionProvider p : sector.getListenerManager().getListeners(IndustryOptionProvider.class)) {
            List<IndustryOptionProvider.IndustryOptionData> o = p.getIndustryOptions(ind);
            if (o != null) all.addAll(o);
        }
        if (a.length > 3) {
            IndustryOptionProvider.IndustryOptionData d = all.get(Integer.parseInt(a[3]) - 1);
            d.provider.optionSelected(d, new com.fs.starfarer.api.campaign.listeners.DialogCreatorUI() { });
            out.println("已选：" + d.text);
            return;
        }
        for (int i = 0; i < all.size(); i++) {
            Tooltip t = new Tooltip(400f);
            all.get(i).provider.createTooltip(all.get(i), t, 400f);
            out.println("(" + (i + 1) + ") " + all.get(i).text + "\n" + t.text().trim());
        }
        if (all.isEmpty()) out.println("（没有选项）");
    }

    /** The industry's AI core and item slots: one from the fleet's cargo goes in, what was there comes back. */
    private void install(String marketId, String industryId, String itemId) {
        MarketAPI m = findMarket(marketId);
        Industry ind = m.getIndustry(industryId);
        if (ind == null) throw new IllegalArgumentException("没有这个产业：" + industryId);
        CargoAPI cargo = sector.getPlayerFleet().getCargo();
        if (itemId.equals("none")) {
            if (ind.getAICoreId() != null) cargo.addCommodity(ind.getAICoreId(), 1f);
            ind.setAICoreId(null);
            m.reapply();
            out.println(ind.getCurrentName() + " 的 AI 核心已取下");
            return;
        }
        boolean core = settings.isCommodity(itemId);
        CargoAPI.CargoItemType type = core ? CargoAPI.CargoItemType.RESOURCES : CargoAPI.CargoItemType.SPECIAL;
        Object data = core ? itemId : new SpecialItemData(itemId, null);
        if (cargo.getQuantity(type, data) < 1f) { out.println("货舱里没有 " + itemId); return; }
        if (core) {
            if (!settings.getCommoditySpec(itemId).hasTag("ai_core") || !ind.canInstallAICores()) { out.println(ind.getCurrentName() + " 不能安装 " + itemId); return; }
            if (ind.getAICoreId() != null) cargo.addCommodity(ind.getAICoreId(), 1f);
            ind.setAICoreId(itemId);
        } else {
            CargoStackAPI stack = new com.fs.starfarer.campaign.Cargo.Stack(type, data, 1f);
            if (ind.getInstallableItems().stream().noneMatch(p -> p.isInstallableItem(stack))) { out.println(ind.getCurrentName() + " 没有能装 " + itemId + " 的槽位"); return; }
            if (ind.getSpecialItem() != null) cargo.addSpecial(ind.getSpecialItem(), 1f);
            ind.setSpecialItem((SpecialItemData) data);
        }
        cargo.removeItems(type, data, 1f);
        m.reapply();
        out.println(ind.getCurrentName() + " 装上 " + itemId);
    }

    /** The market's storage: commodities or special items move there from the fleet's cargo. */
    private void store(String marketId, String id, float qty) {
        SubmarketAPI storage = findMarket(marketId).getSubmarket("storage");
        if (storage == null) { out.println("该市场没有仓库"); return; }
        CargoAPI cargo = sector.getPlayerFleet().getCargo();
        CargoAPI.CargoItemType type = settings.isCommodity(id) ? CargoAPI.CargoItemType.RESOURCES : CargoAPI.CargoItemType.SPECIAL;
        Object data = type == CargoAPI.CargoItemType.RESOURCES ? id : new SpecialItemData(id, null);
        float n = Math.min(qty, cargo.getQuantity(type, data));
        cargo.removeItems(type, data, n);
        storage.getCargo().addItems(type, data, n);
        out.println("存入仓库 " + id + " x" + n);
    }

    // ----- the player's fleet and AI cores -----

    private void fleet() {
        List<FleetMemberAPI> ms = sector.getPlayerFleet().getFleetData().getMembersListCopy();
        for (int i = 0; i < ms.size(); i++) {
            PersonAPI c = ms.get(i).getCaptain();
            out.println("(" + (i + 1) + ") " + ms.get(i) + (c == null ? "" : "  舰长 " + c.getNameString()
                    + (c.getAICoreId() == null ? "" : "（" + c.getAICoreId() + "，" + c.getStats().getLevel() + " 级，" + c.getPersonalityAPI().getId()
                    + "，技能 " + ((com.fs.starfarer.campaign.CharacterStats) c.getStats()).getSkills() + "）")));
        }
    }

    /** The host's "AI core as captain": the core from the cargo, the person from the picked officer plugin. */
    private void captain(int n, String coreId) {
        FleetMemberAPI m = sector.getPlayerFleet().getFleetData().getMembersListCopy().get(n - 1);
        CargoAPI cargo = sector.getPlayerFleet().getCargo();
        if (cargo.getCommodityQuantity(coreId) < 1f) { out.println("货舱里没有 " + coreId); return; }
        PluginPick<AICoreOfficerPlugin> pick = sector.pickAICoreOfficerPlugin(coreId);
        if (pick == null) { out.println(coreId + " 不能当舰长"); return; }
        cargo.removeCommodity(coreId, 1f);
        m.setCaptain(pick.plugin.createPerson(coreId, "player", new Random()));
        fleet();
    }

    /** The host's "AI core as administrator": the person the picked admin plugin makes, at that market. */
    private void admin(String marketId, String coreId) {
        MarketAPI m = findMarket(marketId);
        if (!m.isPlayerOwned()) { out.println("只能给自己的殖民地安排行政官"); return; }
        CargoAPI cargo = sector.getPlayerFleet().getCargo();
        if (cargo.getCommodityQuantity(coreId) < 1f) { out.println("货舱里没有 " + coreId); return; }
        PluginPick<AICoreAdminPlugin> pick = sector.pickAICoreAdminPlugin(coreId);
        if (pick == null) { out.println(coreId + " 不能当行政官"); return; }
        cargo.removeCommodity(coreId, 1f);
        PersonAPI p = pick.plugin.createPerson(coreId, "player", new Random().nextLong());
        ((Market) m).setAdmin(p);
        out.println(m.getName() + " 的行政官：" + p.getNameString() + "（" + p.getAICoreId() + "，" + p.getPostId() + "，技能 "
                + ((com.fs.starfarer.campaign.CharacterStats) p.getStats()).getSkills() + "）");
    }

    private CampaignFleetAPI fleetById(String id) {
        if (!(sector.getEntityById(id) instanceof CampaignFleetAPI f)) throw new IllegalArgumentException("没有舰队 " + id);
        return f;
    }

    // ----- moving and talking -----

    private void goTo(String entityId) {
        SectorEntityToken e = sector.getEntityById(entityId);
        if (e == null) throw new IllegalArgumentException("没有实体 " + entityId);
        CampaignFleetAPI pf = sector.getPlayerFleet();
        ((BaseLocation) e.getContainingLocation()).addEntity(pf);
        pf.setFixedLocation(e.getLocation().x + e.getRadius() + 50f, e.getLocation().y);
        out.println("舰队到达 " + e.getName() + "（" + e.getContainingLocation().getName() + "）");
    }

    private void interact(String entityId) {
        SectorEntityToken e = sector.getEntityById(entityId);
        if (e == null) throw new IllegalArgumentException("没有实体 " + entityId);
        sector.getCampaignUI().showInteractionDialog(new RuleDialogPlugin(null), e);
        for (int i = 0; i < 3; i++) sector.advance(0f);
    }

    private void talk(String personId) {
        PersonAPI p = sector.getPerson(personId);
        if (p == null) throw new IllegalArgumentException("没有这个人：" + personId);
        MarketAPI m = findMarket(p.getMemoryWithoutUpdate().getString("$market"));
        ((Entity) m.getPrimaryEntity()).setActivePerson(p);
        sector.getCampaignUI().showInteractionDialog(new RuleDialogPlugin(p), m.getPrimaryEntity());
        for (int i = 0; i < 3; i++) sector.advance(0f);
    }

    private void pick(String[] a) {
        Dialog d = sector.getCampaignUI().getCurrentDialog();
        if (d == null) { out.println("没有打开的对话。"); return; }
        if (a[1].equals("loot")) { d.takeLoot(); return; }
        if (d.getPicker() != null) {
            if (a[1].equals("done") || a[1].equals("cancel")) d.closePicker(a[1].equals("done"));
            else { String no = d.addToOrder(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1); if (no != null) out.println(no); }
            return;
        }
        Dialog.Option chosen = null;
        if (a[1].matches("\\d+")) chosen = d.getOptions().get(Integer.parseInt(a[1]) - 1);
        else for (Dialog.Option o : d.getOptions()) if (String.valueOf(o.data).equals(a[1])) chosen = o;
        if (a[1].equals("escape")) for (Dialog.Option o : d.getOptions()) if (o.data != null && o.data.equals(d.getEscapeData())) chosen = o;
        if (chosen == null) { out.println("没有这个选项：" + a[1]); return; }
        if (chosen.selector) {
            d.getOptionPanel().setSelectorValue(chosen.data, Float.parseFloat(a[2]));
            out.println(chosen.text + " = " + Math.round(d.getOptionPanel().getSelectorValue(chosen.data)));
            for (int i = 0; i < 5; i++) sector.advance(0f);
            return;
        }
        if (!chosen.enabled) { out.println("该选项不可用：" + chosen.text); return; }
        d.pick(chosen);
        for (int i = 0; i < 3; i++) sector.advance(0f);
    }

    private void printDialog() {
        Dialog d = sector.getCampaignUI().getCurrentDialog();
        if (d == null) return;
        for (String t : d.takeText()) out.println("  " + t);
        if (d.getShownPerson() != null) out.println("  [人物：" + d.getShownPerson().getNameString() + "]");
        if (d.getShownPanel() != null) {
            StringBuilder sb = new StringBuilder();
            d.getShownPanel().render(sb, "  | ", new ArrayList<>());
            out.print(sb);
        }
        if (d.getLoot() != null) out.println("  [战利品：" + d.getLoot().getStacksCopy() + "]（pick loot 收下）");
        if (d.getPicker() != null) {
            out.println("  [订单：" + d.getOrder() + "，合计 " + d.orderCost() + " / " + Math.round(d.getPicker().getMaximumValue()) + "]（pick <船体> [数量]，pick done 下单，pick cancel 取消）");
            return;
        }
        List<Dialog.Option> opts = d.getOptions();
        for (int i = 0; i < opts.size(); i++) {
            Dialog.Option o = opts.get(i);
            String body = o.selector ? "[滑块 " + o.text + "：" + Math.round(o.value) + "（" + Math.round(o.min) + "—" + Math.round(o.max) + "）]" : o.text;
            String tip = o.tooltip();
            out.println("  (" + (i + 1) + ") " + body + "  {" + o.data + "}" + (o.enabled ? "" : " （不可用）") + (tip == null ? "" : "  — " + tip));
        }
    }

    // ----- intel -----

    private final IntelUIAPI intelUI = new IntelUIAPI() {
        // Both callbacks do nothing here, so nothing is redrawn after a button press. The game's
        // intel screen refreshes through them.
        public void recreateIntelUI() { }
        public void updateUIForItem(IntelInfoPlugin intel) { }
    };

    private List<IntelInfoPlugin> intelList() { return sector.getIntelManager().getIntel(); }

    private List<Button> renderIntel(IntelInfoPlugin i, StringBuilder sb) {
        List<Button> buttons = new ArrayList<>();
        Tooltip info = new Tooltip(300f);
        i.createIntelInfo(info, IntelInfoPlugin.ListInfoMode.INTEL);
        info.render(sb, "", buttons);
        if (i.hasSmallDescription()) {
            Panel p = new Panel(400f, 600f, null);
            p.setIntelUI(intelUI);
            Tooltip t = (Tooltip) p.createUIElement(400f, 600f, true);
            p.addUIElement(t);
            i.createSmallDescription(t, 400f, 600f);
            sb.append("-- 简述 --\n");
            p.render(sb, "  ", buttons);
        }
        if (i.hasLargeDescription()) {
            Panel p = new Panel(1200f, 700f, null);
            p.setIntelUI(intelUI);
            i.createLargeDescription(p, 1200f, 700f);
            sb.append("-- 详情 --\n");
            p.render(sb, "  ", buttons);
        }
        return buttons;
    }

    private void intel(int n) {
        List<IntelInfoPlugin> all = intelList();
        if (n < 0) {
            for (int k = 0; k < all.size(); k++) {
                Tooltip t = new Tooltip(300f);
                all.get(k).createIntelInfo(t, IntelInfoPlugin.ListInfoMode.INTEL);
                String first = t.text().trim().split("\n")[0];
                out.println("(" + (k + 1) + ") " + all.get(k).getClass().getSimpleName() + "  " + first);
            }
            return;
        }
        StringBuilder sb = new StringBuilder();
        renderIntel(all.get(n - 1), sb);
        out.print(sb);
    }

    private void press(int n, String which) {
        IntelInfoPlugin i = intelList().get(n - 1);
        List<Button> buttons = renderIntel(i, new StringBuilder());
        Button b = null;
        if (which.matches("\\d+")) b = buttons.get(Integer.parseInt(which) - 1);
        else for (Button x : buttons) if (String.valueOf(x.getCustomData()).equals(which)) b = x;
        if (b == null) { out.println("没有这个按钮：" + which); return; }
        if (!b.isEnabled()) { out.println("按钮不可用：" + b.getText()); return; }
        Object data = b.getCustomData();
        if (b.getOwner() != null && b.getOwner().getPlugin() != null) {
            b.getOwner().getPlugin().buttonPressed(data);
        } else {
            StoryPointActionDelegate sp = i.getButtonStoryPointActionDelegate(data);
            if (sp != null) {
                int need = sp.getRequiredStoryPoints();
                out.println("[故事点确认] " + sp.getTitle() + "：需要 " + need + " 点");
                if (sector.getPlayerStats().getStoryPoints() < need) { out.println("故事点不足。"); return; }
                // The spend is confirmed at once here. The game first shows the delegate's
                // confirmation dialog and acts only if the player accepts.
                sector.getPlayerStats().spendStoryPoints(need, false, null, true, sp.getBonusXPFraction(), sp.getLogText());
                sp.confirm();
                i.storyActionConfirmed(data, intelUI);
            } else {
                // No prompt is offered here. The game asks the intel's doesButtonHaveConfirmDialog
                // first and may show a confirmation before buttonPressConfirmed.
                i.buttonPressConfirmed(data, intelUI);
            }
        }
        out.println("已按下：" + b.getText());
        sector.advance(0f);
    }
}
