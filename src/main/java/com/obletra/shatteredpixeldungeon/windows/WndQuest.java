package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.NPC;
import com.obletra.shatteredpixeldungeon.messages.Messages;

/**
 * What a quest giver says: its picture and name over its words.
 */
public class WndQuest extends WndTitledMessage {

	public WndQuest(NPC questgiver, String text) {
		super(new IconTitle(questgiver.sprite(), Messages.titleCase(questgiver.name())), text);
	}
}
