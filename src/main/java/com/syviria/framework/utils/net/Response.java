package com.syviria.framework.utils.net;

/**
 * A server response handed to a framework fragment (FragmentUtils.FragmentCallback).
 */
public class Response {
}
