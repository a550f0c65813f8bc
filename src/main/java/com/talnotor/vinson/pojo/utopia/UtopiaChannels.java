/*
 * Holds a list of UtopiaChannel entries in a single public field.
 */
package com.talnotor.vinson.pojo.utopia;

import java.util.List;

public class UtopiaChannels
{
    public List<UtopiaChannel> channels;
}
