/*
 * Stand-in for the ad service's banner manager (not available here): it takes the ad row's user
 * actions and decisions, and shows no ads.
 */
package shared.services;

import net.mediavrog.irr.IrrLayout;

public class CreditsManager implements IrrLayout.OnUserActionListener, IrrLayout.OnUserDecisionListener {
}
