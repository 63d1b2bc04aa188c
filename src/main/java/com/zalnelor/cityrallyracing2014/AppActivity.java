/*
 * Empty activity that inherits all game hosting from the shared GameActivity base.
 */
package com.zalnelor.cityrallyracing2014;

import com.zalnelor.tools.GameActivity;

public class AppActivity extends GameActivity
{
}
