// Stand-in for AnyThink's ATAdInfo (not served).
package com.anythink.core.api;

public class ATAdInfo {
}
