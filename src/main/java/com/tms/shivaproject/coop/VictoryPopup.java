package com.tms.shivaproject.coop;

class VictoryPopup extends Popup {
}
