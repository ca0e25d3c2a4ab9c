package com.tms.shivaproject.coop;

class IntroPopup extends Popup {
}
