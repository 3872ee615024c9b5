/*
 * A single no-argument callback that carries no result or error.
 */
package com.alibaba.aliedu.modle;

public interface Callback {
	public void callback();
}
