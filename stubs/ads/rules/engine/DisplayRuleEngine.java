/*
 * Stand-in for the ad service's display rules (not available here): there are no rules to refresh.
 */
package ads.rules.engine;

public class DisplayRuleEngine {

    public void refresh() {
    }
}
