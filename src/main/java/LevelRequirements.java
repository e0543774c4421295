import java.io.DataInputStream;
import java.io.IOException;

/**
 * Requirement sets of up to three item/count pairs checked against the player's inventory.
 */
final class LevelRequirements {

	/**
	 * Shared scratch array filled by countOwned and read by allSatisfied, so call countOwned for
	 * the same requirement first.
	 */
	static short[] ownedCounts = new short[3];
	
	// pairs of (item id, required count)
	short[] values = new short[6];

	LevelRequirements(DataInputStream stream) {
		try {
			for( byte i = 0; i < values.length; ++i ) {
				values[i] = stream.readShort();
			}
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Items missing from the inventory leave their slot at 0, so any positive required count then
	 * fails.
	 */
	static void countOwned(LevelRequirements req) {
		for( byte i = 0; i < ownedCounts.length; ++i ) {
			ownedCounts[i] = 0;
		}
		for( byte i = 0; i < req.values.length; i += 2 ) {
			Equipment eq = Equipment.byId(req.values[i]);
			for( byte j = 0; j < GameCore.inventory.size(); ++j ) {
				Counter counter = (Counter) GameCore.inventory.elementAt(j);
				if( eq.id != (counter.item).id )
					continue;
				ownedCounts[i / 2] = (short) counter.count;
				break;
			}
		}
	}

	/**
	 * Reads ownedCounts, not the inventory, so it reflects the last countOwned call.
	 */
	static boolean allSatisfied(LevelRequirements req) {
		for( byte i = 0; i < req.values.length; i += 2 ) {
			if( ownedCounts[i / 2] < req.values[i + 1] )
				return false;
		}
		return true;
	}

	/**
	 * Removing an element shifts later ones down while j still advances, so the entry after a
	 * removed one is skipped in this pass.
	 */
	static void applyCosts(LevelRequirements req) {
		for( byte i = 0; i < req.values.length; i += 2 ) {
			Equipment eq = Equipment.byId(req.values[i]);
			for( byte j = 0; j < GameCore.inventory.size(); ++j ) {
				Counter counter = (Counter) GameCore.inventory.elementAt(j);
				if( eq.id != (counter.item).id )
					continue;
				counter.count -= req.values[i + 1];
				if( counter.count <= 0 ) {
					GameCore.inventory.removeElementAt(j);
				}
			}
		}
	}
}
