/*
 * Acts as the Bukkit InventoryHolder for a configuration menu and carries its navigation state:
 * the current page, the selected category and check, and the block list's page index, search text
 * and category. Getters are public but setters are package-private, so only code in this package
 * can change the state.
 */
package org.braretec.goatanticheat.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class ConfigGuiHolder implements InventoryHolder {

    /**
     * Null until setInventory is called, so getInventory returns null before then.
     */
    private Inventory inventory;

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public enum Page {
        MAIN,
        CATEGORY,
        SETTINGS,
        CHECK_DETAIL,
        TYPE_LIST,
        ANTI_ESP,
        ANTI_ESP_BLOCKS,
        ANTI_ESP_BLOCK_CATEGORIES
    }

    /**
     * A new holder starts on MAIN with block-list page 0 and every string field null.
     */
    private Page page = Page.MAIN;

    private String category;

    private String checkName;

    private int blockListPage = 0;

    private String blockSearchQuery;

    private String blockCategory;

    public Page getPage() { return page; }
    void setPage(Page page) { this.page = page; }

    public String getCategory() { return category; }
    void setCategory(String category) { this.category = category; }

    public String getCheckName() { return checkName; }
    void setCheckName(String checkName) { this.checkName = checkName; }

    public int getBlockListPage() { return blockListPage; }
    void setBlockListPage(int blockListPage) { this.blockListPage = blockListPage; }

    public String getBlockSearchQuery() { return blockSearchQuery; }
    void setBlockSearchQuery(String blockSearchQuery) { this.blockSearchQuery = blockSearchQuery; }

    public String getBlockCategory() { return blockCategory; }
    void setBlockCategory(String blockCategory) { this.blockCategory = blockCategory; }
}
