// Stand-in for AnyThink's ATSplashAdExtraInfo (not served).
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
}
