// Stand-in for the Vip union SDK's BaseRequestParam (not served): the base of signed request parameters.
package com.union.common.model;

public class BaseRequestParam {
}
