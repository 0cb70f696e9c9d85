/*
 * Checks that an item held on the inventory cursor survives a quit. If a slot is free it goes back
 * into the inventory; if every storage slot is full it is dropped near the player. Holder picks 5
 * diamonds up from slot 9. Full fills slots 0 to 35 with stone, picks 3 emeralds up from slot 9,
 * and has slot 9 refilled with stone, so no room is left.
 */
package org.braretec.goatanticheat.premium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.braretec.goatanticheat.TestServer;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.server.PlayerImpl;
import standin.server.ServerImpl;

/** DupeGuard on quit (CursorItemReturner): the item held on the cursor is not lost with the player. */
class CursorReturnTest {

    @Test
    void theCursorItemGoesBackIntoTheInventoryAtQuitOrIsDroppedWhenItIsFull() {
        ServerImpl server = TestServer.server();
        TestServer.premium();
        PlayerImpl holder = TestServer.join("Holder"), full = TestServer.join("Full");
        holder.getInventory().setItem(9, new ItemStack(Material.DIAMOND, 5));
        for (int i = 0; i < 36; i++) full.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        full.getInventory().setItem(9, new ItemStack(Material.EMERALD, 3));
        // A left click on slot 9 lifts that stack onto the cursor, leaving the slot empty.
        for (PlayerImpl p : new PlayerImpl[] {holder, full}) p.client().click(9, "left"); // picked up onto the cursor
        full.getInventory().setItem(9, new ItemStack(Material.STONE, 64));                  // the gap fills again
        server.quit(holder);
        server.quit(full);

        // After the quit the cursor must be empty rather than still holding the stack.
        assertTrue(holder.getItemOnCursor().getType().isAir());
        // Summing every diamond stack must give exactly 5, so the stack was neither lost nor
        // doubled.
        assertEquals(5, Arrays.stream(holder.getInventory().getContents()).filter(Objects::nonNull)
                .filter(i -> i.getType() == Material.DIAMOND).mapToInt(ItemStack::getAmount).sum());
        // Full's emeralds must exist as a dropped item entity of 3, less than one block from where
        // the player stood.
        assertTrue(server.world().getEntities().stream().anyMatch(e -> e instanceof Item item
                && item.getItemStack().getType() == Material.EMERALD && item.getItemStack().getAmount() == 3
                && e.getLocation().distance(full.getLocation()) < 1), "dropped at the player's feet");
    }
}
