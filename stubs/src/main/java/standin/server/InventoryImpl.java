// Stand-in server for the Paper host: a container inventory (chest, crafting grid, GUI) with its slots, holder and title.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class InventoryImpl implements Inventory {

    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    protected final ItemStack[] slots;
    final List<HumanEntity> viewers = new ArrayList<>();

    public InventoryImpl(InventoryHolder holder, int size, String title) {
        this(holder, InventoryType.CHEST, size, title);
    }

    public InventoryImpl(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title == null ? type.getDefaultTitle() : title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() { return title; }

    @Override public InventoryHolder getHolder() { return holder; }
    @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    @Override public int getSize() { return slots.length; }
    @Override public InventoryType getType() { return type; }

    /** The stack in the slot, or null when it is empty (as Bukkit answers). */
    @Override
    public ItemStack getItem(int index) {
        ItemStack s = slots[index];
        return s == null || s.isEmpty() ? null : s;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        // The given stack object itself is stored, so later changes to the caller's stack show in
        // the slot; CraftBukkit stores a copy.
        slots[index] = item == null || item.isEmpty() ? null : item;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    /** Slot order for adding items. */
    protected int[] addOrder() {
        int[] o = new int[slots.length];
        for (int i = 0; i < o.length; i++) o[i] = i;
        return o;
    }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack add = items[i].clone();
            int rest = add.getAmount(), max = Math.max(1, add.getMaxStackSize());
            for (int s : addOrder()) {
                ItemStack cur = getItem(s);
                if (rest > 0 && cur != null && cur.isSimilar(add) && cur.getAmount() < max) {
                    int n = Math.min(rest, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + n);
                    rest -= n;
                }
            }
            for (int s : addOrder()) {
                if (rest > 0 && getItem(s) == null) {
                    ItemStack put = add.clone();
                    put.setAmount(Math.min(rest, max));
                    setItem(s, put);
                    rest -= put.getAmount();
                }
            }
            if (rest > 0) {
                add.setAmount(rest);
                left.put(i, add);
            }
        }
        return left;
    }

    @Override public void clear() { java.util.Arrays.fill(slots, null); }
}
