/*
 * Lists the outcomes of handling a URL, each with an integer code equal to its position, which
 * HandleUrlResult reads and writes as JSON.
 */
package com.cydefen.sdk;

/**
 * Define the type of Handle Url Result
 *
 */
public enum HandleUrlResultType
{
    HANDLE_URL_RESULT_ERROR(0),
    HANDLE_URL_RESULT_NOT_ACTION_NEEDED(1),
    HANDLE_URL_RESULT_USER_URL(2),
    HANDLE_URL_RESULT_GIFT_MESSAGE_RECEIVED(3),
    ;

    private final int value;

    private HandleUrlResultType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }
}
