/*
 * Event object holding one flag, changeInCommandTunnel, fixed at construction.
 */
package com.draratra.mytao.utils.events

class TaoContextChangedEvent(val changeInCommandTunnel: Boolean)
