/*
 * Saves a rule tree as a serialized record and finds its direct children by the text of their
 * first message. The tree is read from storage on the first lookup and cached. A version string is
 * kept under its own key.
 */
package unnamed;

public final class DsrRuleStore {
    private TxNode ruleSet;

    public final void saveRules(TxNode rules) {
        if (rules != null) {
            byte[] data = TxNode.serialize(rules);
            UserStore.writeRecord("audio dsr rule", data);
        }
    }

    public final TxNode findRule(String name) {
        // If no record exists yet, the field stays null, so the next lookup tries storage again.
        if (ruleSet == null) {
            byte[] existing = UserStore.getBytes2("audio dsr rule");
            if (existing != null) {
                ruleSet = TxNode.parse(existing, 0);
            }
        }
        if (ruleSet != null) {
            int i = 0;
            int count = ruleSet.getChildCount();
            while (i < count) {
                TxNode node = ruleSet.getChild(i);
                // A child with no messages gets an empty key, so it can match only an empty name.
                String key = node.getMessageCount() >= 1 ? node.getMessage(0) : "";
                if (key.equals(name)) {
                    return node;
                }
                i++;
            }
        }
        return null;
    }

    public final void setVersion(String v) {
        UserStore.saveString("au dsr rule version", v);
    }

    public final String getVersion() {
        return UserStore.readString("au dsr rule version");
    }
}
