/* Stand-in for the Paper server API: the kinds of ban list. */
package io.papermc.paper.ban;

public enum BanListType { PROFILE }
