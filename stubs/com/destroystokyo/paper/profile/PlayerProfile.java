/* Stand-in for the Paper server API: a player profile; profiles compare by UUID. */
package com.destroystokyo.paper.profile;

import java.util.UUID;

public record PlayerProfile(UUID id) {}
