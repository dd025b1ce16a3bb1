/*
 * Stand-in game: the rules table (merged data/campaign/rules.csv: id, trigger, conditions,
 * script, text, options). A trigger fires the best matching row (the one with most conditions)
 * or all matching rows. Conditions are lines "$scope.key == value", "!=", ">=", "<=", ">", "<",
 * "$scope.key" or "!$scope.key"; scopes are global, player, entity, market, person and the
 * dialog's own (no scope: $option). Script lines run data.campaign.rulecmd.<Name> with the rest
 * of the line as its params, set memory ("$scope.key = value [days]"), or fire other triggers
 * (FireBest/FireAll <trigger>); DismissDialog closes the dialog, ClearOptions empties the options. Options are "id:text" lines.
 */
package com.fs.starfarer.campaign.dialog;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.loading.Settings;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RulesTable {
    private static final Logger log = Logger.getLogger(RulesTable.class);

    public static class Rule {
        public String id, trigger;
        public List<String> conditions = new ArrayList<>(), script = new ArrayList<>(), options = new ArrayList<>();
        public String text;
    }

    private final List<Rule> rules = new ArrayList<>();

    public RulesTable() {
        try {
            JSONArray rows = Global.getSettings().getMergedSpreadsheetDataForMod("id", "data/campaign/rules.csv", "asihn");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                Rule rule = new Rule();
                rule.id = r.optString("id");
                rule.trigger = r.optString("trigger");
                rule.conditions = lines(r.optString("conditions"));
                rule.script = lines(r.optString("script"));
                rule.options = lines(r.optString("options"));
                rule.text = r.optString("text");
                rules.add(rule);
            }
        } catch (Exception e) {
            log.warn("rules.csv could not be read: " + e);
        }
    }

    private static List<String> lines(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String l : s.split("\n")) if (!l.isBlank() && !l.trim().startsWith("#")) out.add(l.trim());
        return out;
    }

    /** Fires the best matching row; true when one ran. */
    public boolean fireBest(String trigger, InteractionDialogAPI dialog, Map<String, MemoryAPI> memory) {
        Rule best = null;
        for (Rule r : rules) {
            if (!r.trigger.equals(trigger) || !matches(r, memory)) continue;
            if (best == null || r.conditions.size() > best.conditions.size()) best = r;
        }
        if (best == null) return false;
        run(best, dialog, memory);
        return true;
    }

    public boolean fireAll(String trigger, InteractionDialogAPI dialog, Map<String, MemoryAPI> memory) {
        boolean any = false;
        for (Rule r : new ArrayList<>(rules)) {
            if (r.trigger.equals(trigger) && matches(r, memory)) { run(r, dialog, memory); any = true; }
        }
        return any;
    }

    private boolean matches(Rule r, Map<String, MemoryAPI> memory) {
        for (String c : r.conditions) if (!holds(c, memory)) return false;
        return true;
    }

    static Object lookup(String ref, Map<String, MemoryAPI> memory) {
        String[] sm = scopeAndKey(ref);
        MemoryAPI m = memory.get(sm[0]);
        return m == null ? null : m.get("$" + sm[1]);
    }

    private static String[] scopeAndKey(String ref) {
        String r = ref.startsWith("$") ? ref.substring(1) : ref;
        int dot = r.indexOf('.');
        if (dot > 0) {
            String scope = r.substring(0, dot);
            if (List.of("global", "player", "entity", "market", "person", "faction").contains(scope)) return new String[]{"$" + scope, r.substring(dot + 1)};
        }
        return new String[]{"local", r};
    }

    /**
     * In the game, condition lines can also call rule commands and use their results; this stub
     * reads every condition only as a memory comparison or a memory flag.
     */
    static boolean holds(String c, Map<String, MemoryAPI> memory) {
        String[] ops = {"==", "!=", ">=", "<=", ">", "<"};
        for (String op : ops) {
            int i = c.indexOf(" " + op + " ");
            if (i < 0) continue;
            Object v = lookup(c.substring(0, i).trim(), memory);
            String want = c.substring(i + op.length() + 2).trim();
            String have = v == null ? "" : v instanceof Float f && f == Math.rint(f) ? String.valueOf(Math.round(f)) : v.toString();
            switch (op) {
                case "==": return have.equals(want);
                case "!=": return !have.equals(want);
                default:
                    double a = have.isEmpty() ? 0 : Double.parseDouble(have), b = Double.parseDouble(want);
                    return op.equals(">=") ? a >= b : op.equals("<=") ? a <= b : op.equals(">") ? a > b : a < b;
            }
        }
        boolean neg = c.startsWith("!");
        Object v = lookup(neg ? c.substring(1).trim() : c.trim(), memory);
        boolean truthy = v instanceof Boolean b ? b : v != null && !"false".equals(v.toString()) && !"0".equals(v.toString());
        return neg != truthy;
    }

    public void run(Rule r, InteractionDialogAPI dialog, Map<String, MemoryAPI> memory) {
        for (String line : r.script) {
            if (dialog instanceof Dialog d && d.isDismissed()) break;
            runLine(line, dialog, memory);
        }
        // Text lines are added exactly as written here, while the game fills in the $ variables in
        // rule text.
        if (r.text != null && !r.text.isBlank()) for (String p : r.text.split("\n")) dialog.getTextPanel().addPara(p);
        if (!r.options.isEmpty()) {
            dialog.getOptionPanel().clearOptions();
            for (String o : r.options) {
                int colon = o.indexOf(':');
                dialog.getOptionPanel().addOption(colon < 0 ? o : o.substring(colon + 1), colon < 0 ? o : o.substring(0, colon));
            }
        }
    }

    private void runLine(String line, InteractionDialogAPI dialog, Map<String, MemoryAPI> memory) {
        String[] parts = line.split("\\s+");
        if (parts[0].startsWith("$") && parts.length >= 3 && parts[1].equals("=")) {
            String[] sm = scopeAndKey(parts[0]);
            MemoryAPI m = memory.get(sm[0]);
            if (m == null) return;
            Object value = parts[2].equals("true") ? Boolean.TRUE : parts[2].equals("false") ? Boolean.FALSE : parts[2];
            if (parts.length >= 4) m.set("$" + sm[1], value, Float.parseFloat(parts[3]));
            else m.set("$" + sm[1], value);
            return;
        }
        switch (parts[0]) {
            case "FireBest" -> fireBest(parts[1], dialog, memory);
            case "FireAll" -> fireAll(parts[1], dialog, memory);
            case "DismissDialog" -> dialog.dismiss();
            case "ClearOptions" -> dialog.getOptionPanel().clearOptions();
            default -> {
                BaseCommandPlugin cmd = Settings.instantiate("data.campaign.rulecmd." + parts[0], BaseCommandPlugin.class);
                if (cmd == null) { log.warn("rule command not found: " + parts[0]); return; }
                List<Misc.Token> params = new ArrayList<>();
                for (int i = 1; i < parts.length; i++) {
                    Object v = parts[i].startsWith("$") ? lookup(parts[i], memory) : null;
                    params.add(new Misc.Token(v != null ? v.toString() : parts[i]));
                }
                try {
                    cmd.execute(r(line), dialog, params, memory);
                } catch (RuntimeException e) {
                    log.warn("rule command " + parts[0] + " failed", e);
                }
            }
        }
    }

    private static String r(String line) { return line.split("\\s+")[0]; }
}
