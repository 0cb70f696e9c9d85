// Stand-in server for the Paper host: the player's 41 slots (0-8 hotbar, 9-35 main, 36-39 boots..helmet, 40 off hand).
package standin.server;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class PlayerInventoryImpl extends InventoryImpl implements PlayerInventory {

    public static final int BOOTS = 36, HELMET = 39, OFF_HAND = 40;
    private final HumanEntity owner;
    private int held;

    public PlayerInventoryImpl(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "Player");
        this.owner = owner;
    }

    @Override public HumanEntity getHolder() { return owner; }

    /** Hotbar and main slots only, hotbar first. */
    @Override
    protected int[] addOrder() {
        int[] o = new int[36];
        for (int i = 0; i < 36; i++) o[i] = i;
        return o;
    }

    private static ItemStack orAir(ItemStack s) { return s == null ? new ItemStack(Material.AIR) : s; }

    @Override public ItemStack getItemInMainHand() { return orAir(getItem(held)); }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    @Override public ItemStack getBoots() { return getItem(BOOTS); }
    public void setBoots(ItemStack boots) { setItem(BOOTS, boots); }

    /** Hotbar and main slots, without armor and off hand. */
    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), BOOTS); }
    @Override public int getHeldItemSlot() { return held; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        // Only stores the index here, whereas Paper's server also sends the new selected slot to
        // the client.
        held = slot;
    }
}
