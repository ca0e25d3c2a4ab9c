package com.tms.shivaproject.coop;

class RegularPopup extends Popup {
}
