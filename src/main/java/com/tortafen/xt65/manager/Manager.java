/*
 * Declares manage(), the single periodic step each manager class implements.
 */
package com.tortafen.xt65.manager;

public interface Manager
{
   public void manage();
}
