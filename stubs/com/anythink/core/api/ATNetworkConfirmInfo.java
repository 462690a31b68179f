// Stand-in for AnyThink's ATNetworkConfirmInfo (not served).
package com.anythink.core.api;

public class ATNetworkConfirmInfo {
}
