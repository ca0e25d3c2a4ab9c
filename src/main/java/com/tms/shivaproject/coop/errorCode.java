package com.tms.shivaproject.coop;

public enum errorCode {

	No_Internet, Compare_setFail;
}
