/*
 * Coop failure reasons; onFailure in zenmevel sends their names to the engine.
 */
package com.tms.zenmevel.coop;

public enum errorCode {

	No_Internet, Compare_setFail;
}
