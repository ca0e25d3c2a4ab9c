/*
 * A package-private subtype of Popup that declares no members of its own.
 */
package com.tms.zenmevel.coop;

class RegularPopup extends Popup {
}
