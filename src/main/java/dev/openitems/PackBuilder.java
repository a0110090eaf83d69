/*
 * Builds the resource-pack ZIP from merged archives, caller-supplied entries, local files under
 * pack/assets and generated item models, after checking every path, size limit and cross-file
 * reference. collect gathers all of it into a sorted in-memory map and validates it. validate
 * stops there and only reports. prepare writes the ZIP, a copy named by its hash under
 * generated/versions, and the hash and report, all as temporaries. publish renames the temporaries
 * into place with the ZIP last, and build chains prepare and publish, letting Prepared.close
 * discard whatever was not moved.
 */
package dev.openitems;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class PackBuilder {
  static final int MAX_ENTRY_BYTES = 16 * 1024 * 1024;
  static final long MAX_TOTAL_BYTES = 128L * 1024 * 1024;
  static final int MAX_ENTRIES = 10_000;
  record Asset(String id, String texture, boolean handheld, boolean block) {
    Asset(String id, String texture, boolean handheld) { this(id, texture, handheld, false); }
  }
  record Report(int files, long bytes, long elapsedMillis, List<String> warnings) {
    Report { warnings = List.copyOf(warnings); }
  }
  /**
   * The digest array is cloned on the way in and on the way out, so callers cannot alter the
   * stored SHA-1. path is the versioned copy, not resource-pack.zip.
   */
  record Built(Path path, byte[] sha1, Report report) { Built { sha1 = sha1.clone(); }
    public byte[] sha1(){ return sha1.clone(); }
    String hash(){ return HexFormat.of().formatHex(sha1);} }
  /** A fully staged artifact that has not yet become the current pack. */
  record Prepared(Built built, Path publication, Path hashFile, Path reportFile) implements AutoCloseable {
    /**
     * After a successful publish all three files have been moved away and these deletions find
     * nothing. They matter only when publish failed or was never called.
     */
    public void close() throws IOException { Files.deleteIfExists(publication); Files.deleteIfExists(hashFile); Files.deleteIfExists(reportFile); }
  }

  /**
   * The TreeMap keeps ZIP paths sorted, which fixes the order in which entries are written and
   * validated. bytes tracks the uncompressed total.
   */
  private static final class Entries {
    final Map<String,byte[]> files=new TreeMap<>();
    final List<String> warnings=new ArrayList<>(); long bytes;
    /**
     * Re-adding identical bytes is a silent no-op. Different bytes throw unless override is set,
     * in which case they replace the old bytes and a warning is recorded.
     */
    void add(String path, byte[] data, boolean override) throws IOException {
      safeName(path); byte[] previous=files.get(path); if (previous!=null && !override && !Arrays.equals(previous,data))
        throw new IOException("Conflicting merged asset: "+path);
      if (previous!=null && Arrays.equals(previous,data)) return;
      // The total is checked against the change in size: replacing a 10-byte file with a 30-byte
      // one adds 20 bytes.
      if (data.length>MAX_ENTRY_BYTES || bytes+data.length-(previous==null?0:previous.length)>MAX_TOTAL_BYTES)
        throw new IOException("Pack exceeds 16 MiB per file or 128 MiB total uncompressed limit");
      // Only new paths count toward the entry limit, since a replacement adds no file.
      if (previous==null && files.size()>=MAX_ENTRIES) throw new IOException("Pack exceeds 10000 file limit");
      if (previous!=null && override) warnings.add("Local asset overrides merged asset: "+path);
      files.put(path,data); bytes+=data.length-(previous==null?0:previous.length);
    }
  }

  static Report validate(Path folder, Collection<Asset> assets, int packFormat, String description) throws Exception {
    return validate(folder, assets, packFormat, description, Map.of());
  }

  /**
   * Runs every collection step and check that prepare runs, but writes nothing and returns only
   * counts, timing and warnings.
   */
  static Report validate(Path folder, Collection<Asset> assets, int packFormat, String description, Map<String,byte[]> extra) throws Exception {
    long start=System.nanoTime();
    Entries entries=collect(folder, assets, packFormat, description, extra);
    return new Report(entries.files.size(), entries.bytes, (System.nanoTime()-start)/1_000_000L, entries.warnings);
  }

  static Prepared prepare(Path folder, Collection<Asset> assets, int packFormat, String description) throws Exception { return prepare(folder, assets, packFormat, description, Map.of()); }
  static Prepared prepare(Path folder, Collection<Asset> assets, int packFormat, String description, Map<String,byte[]> extra) throws Exception {
    long start=System.nanoTime();
    Entries entries=collect(folder,assets,packFormat,description,extra);
    Path generated=folder.resolve("generated"); Files.createDirectories(generated.resolve("versions"));
    // All temporaries are created inside generated or versions so that the later atomic moves stay
    // on one filesystem, which ATOMIC_MOVE needs.
    Path publication=Files.createTempFile(generated,".pack-",".tmp"); Path hashTmp=Files.createTempFile(generated,".hash-",".tmp"); Path report=Files.createTempFile(generated,".report-",".tmp");
    try {
    try(ZipOutputStream zip=new ZipOutputStream(Files.newOutputStream(publication))){
      // Entries come out in path order and every timestamp is zeroed, so the archive bytes depend
      // on neither filesystem order nor build time.
      for(var e:entries.files.entrySet()){ZipEntry ze=new ZipEntry(e.getKey()); ze.setTime(0); zip.putNextEntry(ze); zip.write(e.getValue()); zip.closeEntry();}
    }
    byte[] sha=hash(publication);
    String hex=HexFormat.of().formatHex(sha); Path versioned=generated.resolve("versions/"+hex+".zip"); Path version=Files.createTempFile(generated.resolve("versions"),".version-",".tmp");
    // The versioned file is named by its own SHA-1 and installed through a temporary plus an
    // atomic move, so that name never shows a half-written file. The finally only removes the
    // temporary if the move did not happen.
    try { Files.copy(publication,version,StandardCopyOption.REPLACE_EXISTING); move(version,versioned); } finally { Files.deleteIfExists(version); }
    Report result=new Report(entries.files.size(), entries.bytes, (System.nanoTime()-start)/1_000_000L, entries.warnings); Built built=new Built(versioned,sha,result);
    Files.writeString(hashTmp,hex+"\n");
    JsonObject json=new JsonObject(); json.addProperty("sha1",hex); json.addProperty("files",result.files()); json.addProperty("uncompressed_bytes",result.bytes()); json.addProperty("build_milliseconds",result.elapsedMillis()); json.add("warnings",new Gson().toJsonTree(result.warnings())); Files.writeString(report,new GsonBuilder().setPrettyPrinting().create().toJson(json)+"\n");
    return new Prepared(built,publication,hashTmp,report);
    } catch (Exception error) { Files.deleteIfExists(publication); Files.deleteIfExists(hashTmp); Files.deleteIfExists(report); throw error; }
  }

  /** Publishes previously prepared metadata before the consumable ZIP name. */
  static Built publish(Prepared prepared) throws IOException {
    // The old hash and report text are kept so a failed move can restore them. The ZIP is moved
    // last, so resource-pack.zip only changes once its matching metadata is in place.
    Path generated=prepared.publication().getParent(); Path hash=generated.resolve("resource-pack.sha1"), report=generated.resolve("build-report.json");
    String oldHash=Files.exists(hash)?Files.readString(hash):null, oldReport=Files.exists(report)?Files.readString(report):null;
    try { move(prepared.hashFile(),hash); move(prepared.reportFile(),report); move(prepared.publication(),generated.resolve("resource-pack.zip")); return prepared.built(); }
    catch (IOException error) { if(oldHash==null)Files.deleteIfExists(hash);else Files.writeString(hash,oldHash); if(oldReport==null)Files.deleteIfExists(report);else Files.writeString(report,oldReport); throw error; }
  }

  static Built build(Path folder, Collection<Asset> assets, int packFormat, String description) throws Exception {
    // Closing Prepared after publish deletes any temporaries left behind when publish threw.
    try (Prepared prepared=prepare(folder,assets,packFormat,description)) { return publish(prepared); }
  }

  private static Entries collect(Path folder, Collection<Asset> assets, int packFormat, String description, Map<String,byte[]> extra) throws Exception {
    if(packFormat<88) throw new IllegalArgumentException("This release requires resource pack format 88 or newer");
    Entries entries=new Entries();
    Path mergeDir=folder.resolve("pack/merge"); if(Files.exists(mergeDir)) try(var archives=Files.list(mergeDir)){
      // Archives are taken only from the top level of pack/merge, in name order. within confirms
      // each archive's real path stays inside the data folder.
      for(var archive:archives.filter(path->path.toString().endsWith(".zip")).sorted().toList()){ within(folder,archive);
        try(ZipInputStream zip=new ZipInputStream(Files.newInputStream(archive))){ ZipEntry zipEntry; Set<String> names=new HashSet<>(); long archiveBytes=0; while((zipEntry=zip.getNextEntry())!=null){ safeName(zipEntry.getName());
            if(names.size()>=MAX_ENTRIES) throw new IOException("Merged ZIP exceeds 10000 entries");
            if(!names.add(zipEntry.getName())) throw new IOException("Duplicate ZIP entry: "+zipEntry.getName());
            if(zipEntry.isDirectory()) continue;
            // Reading one byte past the limit tells an entry of exactly 16 MiB from a larger one,
            // without reading further.
            byte[] content=zip.readNBytes(MAX_ENTRY_BYTES+1); if(content.length>MAX_ENTRY_BYTES) throw new IOException("ZIP entry exceeds 16 MiB: "+zipEntry.getName());
            archiveBytes+=content.length; if(archiveBytes>MAX_TOTAL_BYTES) throw new IOException("Merged ZIP exceeds 128 MiB uncompressed");
            // Only assets/ paths and pack.png are kept, although every entry is still name-checked
            // and counted. Merged entries get no override, so two archives giving different bytes
            // for one path fail.
            if(zipEntry.getName().startsWith("assets/")||zipEntry.getName().equals("pack.png")) entries.add(zipEntry.getName(),content,false); } } } }
    for(var e:extra.entrySet()) entries.add(e.getKey(),e.getValue(),false);
    // Local files use override, so they replace merged or extra entries and record a warning.
    // Backslashes in the relative path become slashes.
    Path assetDir=folder.resolve("pack/assets"); if(Files.exists(assetDir)) try(var walk=Files.walk(assetDir)) { for(Path path:walk.filter(Files::isRegularFile).sorted().toList()){ within(folder,path); if(Files.size(path)>MAX_ENTRY_BYTES) throw new IOException("Asset exceeds 16 MiB: "+path); entries.add("assets/"+assetDir.relativize(path).toString().replace('\\','/'),Files.readAllBytes(path),true);} }
    for(Asset asset:assets){ ContentIds.id(asset.id()); ContentIds.location(asset.texture()); String itemPath="assets/openitems/items/"+asset.id()+".json", modelPath="assets/openitems/models/item/"+asset.id()+".json";
      // Generated JSON is added only where no file already exists at that path, so merged or local
      // files win. For the id ruby, the item file points at openitems:item/ruby. That model puts
      // the texture as layer0 over item/generated or item/handheld, or as all on block/cube_all
      // for blocks.
      if(!entries.files.containsKey(itemPath)) entries.add(itemPath,utf8("{\"model\":{\"type\":\"minecraft:model\",\"model\":"+ContentIds.quote("openitems:item/"+asset.id())+"}}"),false);
      if(!entries.files.containsKey(modelPath)) { String model=asset.block()?"{\"parent\":\"minecraft:block/cube_all\",\"textures\":{\"all\":"+ContentIds.quote(asset.texture())+"}}":"{\"parent\":\"minecraft:item/"+(asset.handheld()?"handheld":"generated")+"\",\"textures\":{\"layer0\":"+ContentIds.quote(asset.texture())+"}}"; entries.add(modelPath,utf8(model),false);} }
    // pack.mcmeta is added last without override, so an extra entry of that name with different
    // bytes fails the build. min_format and max_format both equal packFormat.
    entries.add("pack.mcmeta",utf8("{\"pack\":{\"description\":"+ContentIds.quote(description)+",\"min_format\":"+packFormat+",\"max_format\":"+packFormat+"}}"),false);
    for(var e:entries.files.entrySet()) if(e.getKey().endsWith(".json")) {
      // Every .json entry must parse under strict Gson rules into an object. Any failure is
      // rethrown as an IOException prefixed with the entry path.
      try { JsonElement json=new GsonBuilder().setStrictness(Strictness.STRICT).create().fromJson(new String(e.getValue(),StandardCharsets.UTF_8),JsonElement.class); if(!json.isJsonObject()) throw new IllegalArgumentException("Expected JSON object");
        // In equipment files, each layer's texture id must exist under textures/entity/equipment/
        // followed by the layer name.
        if(e.getKey().contains("/equipment/") && json.getAsJsonObject().has("layers")) for(var layer:json.getAsJsonObject().getAsJsonObject("layers").entrySet()) for(JsonElement layerEntry:layer.getValue().getAsJsonArray()) require(entries.files,layerEntry.getAsJsonObject().get("texture").getAsString(),"textures/entity/equipment/"+layer.getKey(),".png");
        if(e.getKey().contains("/models/")||e.getKey().contains("/items/")||e.getKey().contains("/font/")) checkReferences(json,entries.files,e.getKey());
      } catch (Exception error) { throw new IOException(e.getKey()+": "+error.getMessage(),error); } }
    // A sound may be a plain string or an object with name. Either form must resolve to an .ogg
    // file under sounds.
    byte[] defs=entries.files.get("assets/openitems/sounds.json"); if(defs!=null) { JsonObject definitions=JsonParser.parseString(new String(defs,StandardCharsets.UTF_8)).getAsJsonObject(); for(var event:definitions.entrySet()) if(event.getValue().isJsonObject()&&event.getValue().getAsJsonObject().has("sounds")) for(JsonElement sound:event.getValue().getAsJsonObject().getAsJsonArray("sounds")) { String id=sound.isJsonPrimitive()?sound.getAsString():sound.getAsJsonObject().get("name").getAsString(); require(entries.files,id,"sounds",".ogg"); } }
    return entries;
  }
  /**
   * Walks the JSON tree depth-first. A string parent or model names a model file. A file value
   * ending in .png names a texture once the suffix is dropped. Texture values starting with # are
   * skipped. In an item file the outer model is an object, so only the inner string
   * openitems:item/ruby is checked, against assets/openitems/models/item/ruby.json.
   */
  private static void checkReferences(JsonElement value, Map<String,byte[]> files, String file) throws IOException {
    if(value.isJsonArray()) for(JsonElement child:value.getAsJsonArray()) checkReferences(child,files,file);
    if(!value.isJsonObject()) return; JsonObject object=value.getAsJsonObject();
    for(var entry:object.entrySet()) {
      JsonElement child=entry.getValue();
      if((entry.getKey().equals("parent")||entry.getKey().equals("model"))&&child.isJsonPrimitive()&&child.getAsJsonPrimitive().isString()) require(files,child.getAsString(),"models",".json");
      if(entry.getKey().equals("file")&&child.isJsonPrimitive()&&child.getAsString().endsWith(".png")) require(files,child.getAsString().substring(0,child.getAsString().length()-4),"textures",".png");
      if(entry.getKey().equals("textures")&&child.isJsonObject()) for(var texture:child.getAsJsonObject().entrySet()) if(texture.getValue().isJsonPrimitive()&&texture.getValue().getAsJsonPrimitive().isString()&&!(texture.getValue().getAsString().startsWith("#"))) require(files,texture.getValue().getAsString(),"textures",".png");
      checkReferences(child,files,file);
    }
  }
  /**
   * A reference without a namespace counts as minecraft:, and minecraft references are not looked
   * up in the pack. Otherwise, openitems:block/ore with kind textures must exist as
   * assets/openitems/textures/block/ore.png.
   */
  private static void require(Map<String,byte[]> files,String reference,String kind,String extension) throws IOException{String full=reference.contains(":")?reference:"minecraft:"+reference; ContentIds.location(full); String[] parts=full.split(":",2); if(parts[0].equals("minecraft")) return; safeName("assets/"+parts[0]+"/"+kind+"/"+parts[1]+extension); String path="assets/"+parts[0]+"/"+kind+"/"+parts[1]+extension; if(!files.containsKey(path)) throw new IOException("Missing "+kind+" asset: "+full);}
  /**
   * Rejects blank names, leading slashes, backslashes, doubled slashes, colons, NUL characters,
   * and any . or .. segment.
   */
  private static void safeName(String value) throws IOException{if(value.isBlank()||value.startsWith("/")||value.contains("\\")||value.contains("//")||value.contains(":")||value.indexOf(0)>=0)throw new IOException("Unsafe pack path: "+value);for(String part:value.split("/",-1))if(part.equals("..")||part.equals("."))throw new IOException("Unsafe pack path: "+value);}
  private static void within(Path root,Path path)throws IOException{if(!path.toRealPath().startsWith(root.toRealPath()))throw new IOException("Pack path escapes data folder: "+path);}
  private static byte[] utf8(String value){return value.getBytes(StandardCharsets.UTF_8);}
  private static byte[] hash(Path path)throws Exception{MessageDigest digest=MessageDigest.getInstance("SHA-1");try(InputStream input=Files.newInputStream(path)){byte[] buffer=new byte[8192];int read;while((read=input.read(buffer))!=-1)digest.update(buffer,0,read);}return digest.digest();}
  private static void move(Path from,Path to)throws IOException{Files.move(from,to,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}
  private PackBuilder(){}
}
