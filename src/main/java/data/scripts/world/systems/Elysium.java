/*
 * Builds one hand-placed binary star system in the given sector. It has a yellow primary with
 * planets, rings and belts, and an abandoned station whose storage is stocked with mothballed
 * ships and special items. It also has a white secondary star with its own moon, belt and sensor,
 * plus a relay, a nav buoy and an inactive gate. Every planet gets a condition-only market linked
 * to it in both directions. Jump points and the hyperspace nebula clearing come last, because both
 * depend on everything placed before them.
 */
package data.scripts.world.systems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.ids.Conditions;
import com.fs.starfarer.api.impl.campaign.procgen.NebulaEditor;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.terrain.BaseRingTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.apache.log4j.Logger;

public class Elysium {

    /**
     * Used only to report which storage variants and items were added or skipped.
     */
    private static final Logger log = Global.getLogger(Elysium.class);

    /**
     * Steps must run in this order. The star comes first because every body, ring and entity uses
     * it, or something orbiting it, as its focus. The station's market must exist before its
     * storage is filled. Vela must exist before setSecondary and its satellites. Nothing is
     * returned; the result lives in the sector.
     */
    public void generate(SectorAPI sector) {
        // 创建星系
        StarSystemAPI system = sector.createStarSystem("Elysium");
        // The far-binary type goes with Vela, which is made the secondary further down at orbit
        // radius 12000 from the primary.
        system.setType(StarSystemGenerator.StarSystemType.BINARY_FAR);
        system.setDoNotShowIntelFromThisLocationOnMap(true);
        system.getLocation().set(20670f, -40500f); // 设置在边缘空间
        system.setBackgroundTextureFilename("graphics/backgrounds/background5.jpg"); // 设置背景

        // 创建恒星
        PlanetAPI stars = system.initStar("Elysium", "star_yellow", 1000f, 350f); // 创建核心恒星
        system.setLightColor(new Color(255, 245, 220)); // 设置恒星颜色

        // 主星 - 恒星 (0)
        // 创建熔岩行星
        PlanetAPI pyre = system.addPlanet("asihn_pyre", stars, "Pyre", "lava", 0, 90, 1800, 80);
        // Spec edits only take effect once applySpecChanges runs, which is why that call follows
        // the glow settings.
        pyre.getSpec().setGlowTexture(Global.getSettings().getSpriteName("hab_glows", "banded"));
        pyre.getSpec().setGlowColor(new Color(255,40,10,200));
        pyre.getSpec().setUseReverseLightForGlow(true);
        pyre.applySpecChanges();

        //为Pyre添加市场
        MarketAPI marketPyre = Global.getFactory().createMarket("pyre_market", pyre.getName(), 0);
        marketPyre.setPlanetConditionMarketOnly(true);
        marketPyre.addCondition(Conditions.ORE_RICH);
        marketPyre.addCondition(Conditions.RARE_ORE_RICH);
        marketPyre.addCondition(Conditions.TECTONIC_ACTIVITY);
        marketPyre.addCondition(Conditions.NO_ATMOSPHERE);
        marketPyre.addCondition(Conditions.VERY_HOT);
        // The market and the planet are linked in both directions; every later planet market
        // repeats this pair of calls.
        marketPyre.setPrimaryEntity(pyre);
        pyre.setMarket(marketPyre);

        // 添加尘埃环和小行星带

        system.addRingBand(stars, "misc", "rings_dust0", 256f, 0, Color.white, 256f, 8200, 300f);
        system.addRingBand(stars, "misc", "rings_asteroids0", 256f, 1, Color.white, 256f, 8400, 350f);
        system.addRingBand(stars, "misc", "rings_dust0", 256f, 1, Color.white, 256f, 8300, 320f);
        system.addRingBand(stars, "misc", "rings_asteroids0", 256f, 2, Color.white, 256f, 8400, 350f);
        system.addRingBand(stars, "misc", "rings_dust0", 256f, 1, Color.white, 256f, 8500, 380f);
        system.addRingBand(stars, "misc", "rings_asteroids0", 256f, 3, Color.white, 256f, 8600, 450f);
        system.addRingBand(stars, "misc", "rings_dust0", 256f, 1, Color.white, 256f, 8750, 500f);

        // These belts add real asteroids: count, orbit radius, width, then minimum and maximum
        // orbit days. For example, 140 asteroids around 8500, width 180, orbiting in 350 to 450
        // days.
        system.addAsteroidBelt(stars, 100, 8300f, 180f, 300f, 400f, "asteroid_belt", null);
        system.addAsteroidBelt(stars, 140, 8500f, 180f, 350f, 450f, "asteroid_belt", null);
        system.addAsteroidBelt(stars, 80, 8700f, 180f, 400f, 500f, "asteroid_belt", null);

        // A ring terrain 900 wide, centred at 8500, covers the band region. Its own orbit has
        // radius 0, so it stays centred on the star.
        system.addTerrain(("ring"),new BaseRingTerrain.RingParams(900, 8500f, null, "Aether Ring"))
                .setCircularOrbit(stars,0,0,100);

        // 添加废弃的空间站
        SectorEntityToken station = system.addCustomEntity("asihn_hidden_station",
                "废弃的补给站","station_side05", "neutral");
        // Radius 8500 places the station inside the ring terrain and among the belts.
        station.setCircularOrbitPointingDown(stars, 45, 8500f, 360f);
        station.setCustomDescriptionId("asihn_hidden_station_desc");
        station.setInteractionImage("illustrations", "abandoned_station2");
        // This market must be created before the loops below, which reach its "storage" submarket
        // through station.getMarket().
        Misc.setAbandonedStationMarket("asihn_hidden_station_market", station);

        // 向空间站仓库添加封存舰船
        String[] variants = new String[]{"anubis_mlk_asihn_special", "skyrend_ht_asihn_special",
                "hyperion_mmn_asihn_special", "maze_l_asihn_special", "workstation_alan_asihn_special",
                "tale_ylk_asihn_special", "zzd_nnn_asihn_special", "brilliant_mlku_asihn_special", "cwfz_asihn_special"};
        // Each variant id is checked first. A missing id is logged as an error and skipped, so the
        // remaining ships are still added.
        for (String variantId : variants) {
            if (Global.getSettings().doesVariantExist(variantId)) {
                station.getMarket().getSubmarket("storage").getCargo().addMothballedShip(FleetMemberType.SHIP, variantId, null);
                log.info("成功添加舰船: " + variantId);
            } else {
                log.error("舰船变体不存在: " + variantId);
            }
        }

        // 向空间站仓库添加特殊物品，每种 5 个
        String[] specialItems = new String[]{"corrupted_nanoforge", "pristine_nanoforge", "synchrotron", "orbital_fusion_lamp",
                "coronal_portal", "mantle_bore", "catalytic_core", "soil_nanites", "biofactory_embryo",
                "fullerene_spool", "plasma_dynamo", "cryoarithmetic_engine", "drone_replicator", "dealmaker_holosuite"};
        // Each of the fourteen item ids is added once, with quantity 5f.
        for (String itemId : specialItems) {
            station.getMarket().getSubmarket("storage").getCargo().addSpecial(new SpecialItemData(itemId, null), 5f);
            log.info("成功添加特殊物品 x5: " + itemId);
        }

        // 受损行星
        PlanetAPI aurelia = system.addPlanet("asihn_aurelia", stars, "Aurelia", "terran",
                215, 150, 3500, 365);

        // 为 Aurelia 添加市场
        MarketAPI marketAurelia = Global.getFactory().createMarket("aurelia_market", aurelia.getName(), 0);
        marketAurelia.setPlanetConditionMarketOnly(true);
        marketAurelia.addCondition(Conditions.RUINS_VAST);
        marketAurelia.addCondition(Conditions.HABITABLE);
        marketAurelia.addCondition(Conditions.MILD_CLIMATE);
        marketAurelia.addCondition(Conditions.FARMLAND_RICH);
        marketAurelia.addCondition(Conditions.ORE_MODERATE);
        marketAurelia.addCondition(Conditions.ORGANICS_COMMON);
        // Aurelia orbits at 3500. The nav buoy and the gate below use it as their focus rather
        // than the star.
        marketAurelia.setPrimaryEntity(aurelia);
        aurelia.setMarket(marketAurelia);

        // 气态巨行星
        PlanetAPI empyrean = system.addPlanet("asihn_empyrean", stars, "Empyrean", "gas_giant",
                60, 350, 6100, 500);
        // The purple tint is set on the spec and only takes effect once applySpecChanges runs
        // afterwards.
        empyrean.getSpec().setPlanetColor(new Color(180, 130, 255, 255));
        empyrean.getSpec().setCloudColor(new Color(200, 160, 255, 150));
        empyrean.getSpec().setAtmosphereColor(new Color(170, 120, 240, 150));
        empyrean.applySpecChanges();

        // 为 Empyrean 添加尘埃/冰环
        system.addRingBand(empyrean,"misc", "rings_ice0", 256f, 3, Color.white, 256f,
                1100, 30f,"ring", null);
        system.addRingBand(empyrean, "misc", "rings_dust0", 256f, 2, Color.white, 256f,
                1250, 33f, "ring", null);

        // Empyrean 的卫星
        PlanetAPI empyreanI = system.addPlanet("asihn_empyrean_i", empyrean, "Empyrean I", "rocky_metallic",
                0, 40, 830, 40);
        // 为 Empyrean I 添加市场
        MarketAPI marketEmpyreanI = Global.getFactory().createMarket("empyrean_i_market", empyreanI.getName(), 0);
        marketEmpyreanI.setPlanetConditionMarketOnly(true);
        marketEmpyreanI.addCondition(Conditions.RARE_ORE_ABUNDANT);
        marketEmpyreanI.addCondition(Conditions.ORE_ABUNDANT);
        marketEmpyreanI.addCondition(Conditions.NO_ATMOSPHERE);
        marketEmpyreanI.addCondition(Conditions.LOW_GRAVITY);
        marketEmpyreanI.setPrimaryEntity(empyreanI);
        empyreanI.setMarket(marketEmpyreanI);

        // 冰冻矮行星
        PlanetAPI stygia = system.addPlanet("asihn_stygia", stars, "Stygia", "frozen",
                30, 80, 9200, 600);
        // 为 Stygia 添加市场
        MarketAPI marketStygia = Global.getFactory().createMarket("stygia_market", stygia.getName(), 0);
        // Stygia orbits at 9200, just beyond the outermost star band at 8750.
        marketStygia.setPlanetConditionMarketOnly(true);
        marketStygia.addCondition(Conditions.VOLATILES_ABUNDANT);
        marketStygia.addCondition(Conditions.RUINS_VAST);
        marketStygia.addCondition(Conditions.COLD);
        marketStygia.setPrimaryEntity(stygia);
        stygia.setMarket(marketStygia);

        // 双星系统
        PlanetAPI vela = system.addPlanet("asihn_vela", stars, "Vela", "star_white",
                180, 100, 12000, 16000);
        // Vela is created as a planet with a star type and then promoted here. It orbits the
        // primary at 12000 units over 16000 days, so it must exist before this call.
        system.setSecondary(vela);
        system.addCorona(vela, 25, 2, 0.1f, 2);
        vela.getSpec().setGlowTexture(Global.getSettings().getSpriteName("hab_glows", "banded"));
        vela.getSpec().setGlowColor(new Color(200, 220, 255, 180));
        vela.applySpecChanges();

        // 副矮行星
        PlanetAPI fimbul = system.addPlanet("asihn_fimbul", vela, "Fimbul", "tundra",
                0, 70, 400, 45);
        // 为 Fimbul 添加市场
        MarketAPI marketFimbul = Global.getFactory().createMarket("fimbul_market", fimbul.getName(), 0);
        // Fimbul is focused on Vela at 400 units, so it moves with the secondary star rather than
        // the primary.
        marketFimbul.setPlanetConditionMarketOnly(true);
        marketFimbul.addCondition(Conditions.COLD);
        marketFimbul.addCondition(Conditions.ORGANICS_TRACE);
        marketFimbul.setPrimaryEntity(fimbul);
        fimbul.setMarket(marketFimbul);

        // Vela 的尘埃环和小行星
        system.addRingBand(vela, "misc", "rings_dust0", 256f, 0, Color.white, 256f,
                650, 40f);
        // Vela's band and belt at 650 to 750 units lie between Fimbul at 400 and the sensor at
        // 1000.
        system.addRingBand(vela, "misc", "rings_asteroids0", 256f, 1, Color.white, 256f,
                750, 60f);
        system.addAsteroidBelt(vela, 50, 750f, 250f, 80f, 120f, "asteroid_belt", null);

        SectorEntityToken velaSensor = system.addCustomEntity("asihn_vela_sensor",
                "Vela 深空传感器", "sensor_array_makeshift", "neutral");
        // A pointing-down orbit keeps the sensor turned toward Vela as it circles at 1000 units
        // over 120 days.
        velaSensor.setCircularOrbitPointingDown(vela, 0f, 1000f, 120f);
        velaSensor.setCustomDescriptionId("asihn_vela_sensor_desc");

        SectorEntityToken aureliaNav = system.addCustomEntity("asihn_aurelia_nav",
                "Aurelia 导航浮标", "nav_buoy_makeshift", "neutral");
        aureliaNav.setCircularOrbitPointingDown(aurelia, 30f, 1000f, 90f);
        aureliaNav.setCustomDescriptionId("asihn_aurelia_nav_desc");

        SectorEntityToken relay = system.addCustomEntity("asihn_relay",
                null,"comm_relay", null);
        // The memory flag is set on the relay's own memory, without triggering an update. The
        // relay then orbits the primary at 2800, between Pyre at 1800 and Aurelia at 3500.
        relay.getMemoryWithoutUpdate().set("$patrolAllowTOff", true);
        relay.setCircularOrbitPointingDown(stars, 30f, 2800f, 160f);

        SectorEntityToken inactiveGate = system.addCustomEntity("asihn_gate", "星门", "inactive_gate", null);
        // The gate circles Aurelia at 4000 units over 360 days.
        inactiveGate.setCircularOrbit(aurelia, 0, 4000, 360);

        system.setAge(StarAge.AVERAGE);
        // The same AVERAGE age is passed here as was set on the system just above.
        StarSystemGenerator.addSystemwideNebula(system, StarAge.AVERAGE); // 添加全星系星云
        // This runs only after every body exists, so the generated jump points reflect the
        // finished system.
        system.autogenerateHyperspaceJumpPoints(true, true);

        // This must run last, because the clearing radius reads the system's extent in hyperspace,
        // which depends on everything added above.
        cleanupHyperspaceNebula(system);
    }

    /**
     * Clears hyperspace nebula around the system's hyperspace location in two full-circle passes.
     * The first pass reaches the system radius plus one tile. The second reaches the radius plus
     * two tiles and passes an extra 0.25. For example, with a tile size of 200, minRadius is 400,
     * so a hyperspace radius of 1000 gives clears out to 1200 and then 1400.
     */
    private void cleanupHyperspaceNebula(StarSystemAPI system) {
        HyperspaceTerrainPlugin hyper = (HyperspaceTerrainPlugin) Misc.getHyperspaceTerrain().getPlugin();
        NebulaEditor editor = new NebulaEditor(hyper);

        float minRadius = hyper.getTileSize() * 2f;

        float radius = system.getMaxRadiusInHyperspace();
        editor.clearArc(system.getLocation().x, system.getLocation().y, 0, radius + minRadius * 0.5f, 0, 360f);
        editor.clearArc(system.getLocation().x, system.getLocation().y, 0, radius + minRadius, 0, 360f, 0.25f);
    }
}
