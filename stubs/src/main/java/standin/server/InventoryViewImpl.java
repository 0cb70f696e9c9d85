// Stand-in server for the Paper host: an open window (top inventory over the player's) and its raw slot numbering.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Raw slots as the game numbers them. The player's own window (top = the 2x2 crafting grid):
 * 0 result, 1-4 grid, 5-8 helmet..boots, 9-35 main, 36-44 hotbar, 45 off hand. Any other window:
 * the top inventory's slots first, then main (slots 9-35) and hotbar (0-8).
 */
public final class InventoryViewImpl implements InventoryView {

    private final Inventory top;
    private final PlayerInventoryImpl bottom;
    private final HumanEntity player;
    private final String title;

    public InventoryViewImpl(Inventory top, PlayerInventoryImpl bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    private boolean own() { return top.getType() == InventoryType.CRAFTING; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }

    public int countSlots() { return own() ? 46 : top.getSize() + 36; }

    @Override
    public int convertSlot(int raw) {
        if (own()) {
            if (raw < 5) return raw;
            if (raw < 9) return PlayerInventoryImpl.HELMET - (raw - 5);
            if (raw < 36) return raw;
            if (raw < 45) return raw - 36;
            return PlayerInventoryImpl.OFF_HAND;
        }
        if (raw < top.getSize()) return raw;
        int r = raw - top.getSize();
        return r < 27 ? r + 9 : r - 27;
    }

    @Override
    public Inventory getInventory(int raw) {
        if (raw < 0 || raw >= countSlots()) return null;
        return raw < (own() ? 5 : top.getSize()) ? top : bottom;
    }
}
