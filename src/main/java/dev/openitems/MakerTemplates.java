/*
 * Builds the starting JSON definition for a new item of a given kind. It picks a default material
 * for the kind, or a copied material, and derives a texture path from it. Kinds that have one also
 * get a fixed sample component block.
 */
package dev.openitems;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import org.bukkit.Material;

@SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
final class MakerTemplates {

  /**
   * Unknown type strings get the default material and no extra component. Every call returns a new
   * object.
   */
  static JsonObject item(String type, String id, String name, Material copyMaterial) {
    // The value returned by ContentIds.id is not kept; only the call itself has any effect here.
    ContentIds.id(id);
    String material =
        switch (type) {
          case "food" -> "BREAD";
          case "tool" -> "DIAMOND_SWORD";
          case "block" -> "PAPER";
          case "furniture" -> "BRICK";
          case "armor" -> "LEATHER_HELMET";
          case "potion" -> "POTION";
          default -> "AMETHYST_SHARD";
        };
    // A copied material replaces the kind's default only if it is an item and not air, so a
    // block-only material or AIR keeps the default.
    if (copyMaterial != null && copyMaterial.isItem() && !copyMaterial.isAir()) {
      material = copyMaterial.name();
    }
    JsonObject item = new JsonObject();
    item.addProperty("material", material);
    item.addProperty("name", name);
    // The block kind always uses the fixed redstone block texture. Other kinds derive the path
    // from the final material: BREAD gives minecraft:item/bread, and a block material gets a
    // block/ prefix instead of item/.
    String texture =
        type.equals("block")
            ? "minecraft:block/redstone_block"
            : "minecraft:"
                + (Material.valueOf(material).isBlock() ? "block/" : "item/")
                + material.toLowerCase(Locale.ROOT);
    item.addProperty("texture", texture);
    switch (type) {
      case "food" ->
          item.add(
              "food",
              JsonParser.parseString(
                  "{\"nutrition\":8,\"saturation\":9,\"seconds\":1.2,\"always-eat\":false}"));
      case "potion" ->
          item.add(
              "potion",
              JsonParser.parseString(
                  "{\"type\":\"WATER\",\"color\":\"#75d9ed\","
                      + "\"effects\":[{\"type\":\"minecraft:speed\",\"duration\":400,"
                      + "\"amplifier\":0}]}"));
      // The equipment asset key is built from the raw id, so each armor item points at its own
      // asset.
      case "armor" ->
          item.add(
              "equipment",
              JsonParser.parseString(
                  "{\"slot\":\"HEAD\",\"asset\":\"openitems:"
                      + id
                      + "\",\"humanoid\":\"minecraft:diamond\",\"leggings\":\"minecraft:diamond\"}"));
      case "block" ->
          item.add(
              "block", JsonParser.parseString("{\"break-ticks\":40,\"tool\":\"pickaxe\"}"));
      case "furniture" ->
          item.add("furniture", JsonParser.parseString("{\"width\":0.8,\"height\":1,\"scale\":1}"));
      default -> {
        // Plain item.
      }
    }
    return item;
  }

  private MakerTemplates() {}
}
