package com.tms.shivaproject.coop;

class DefeatPopup extends Popup {



}
