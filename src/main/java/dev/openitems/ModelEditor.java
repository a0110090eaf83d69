/*
 * Issues single-use, time-limited links that let a browser view and replace one Blockbench model
 * file under the models folder. create checks the file and registers a session under a random
 * 64-character hex token. handle serves the editor page, serves the model JSON, and accepts one
 * validated POST that atomically swaps in the new file, keeps a .bak copy and runs the onSaved
 * callback. The sessions map is shared by create, handle and close. POSTs that carry an Origin
 * header pass only after origin has been given the server's public URL.
 */
package dev.openitems;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class ModelEditor {
    /**
     * The path is resolved once at creation. originalHash is the SHA-256 hex of the file at that
     * moment, and expires is in epoch milliseconds.
     */
    private record Session(String id, Path path, String originalHash, long expires) { }

    /**
     * Keyed by token. A concurrent map lets create, handle and close touch it without outside
     * locking.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Path folder;
    private final Runnable onSaved;
    private volatile String origin = "";

    ModelEditor(Path folder, Runnable onSaved) {
        this.folder = folder;
        this.onSaved = onSaved;
    }

    void origin(String value) {
        URI uri = URI.create(value);
        origin = uri.getScheme() + "://" + uri.getAuthority();
    }

    String create(String id) throws Exception {
        // The return value is unused, so this call only matters for what it throws before the id
        // is built into a path.
        ContentIds.id(id);
        long now = System.currentTimeMillis();
        // Expired sessions are pruned first so they do not count toward the cap of 16 below.
        sessions.values().removeIf(session -> session.expires() < now);
        // Unused but unexpired links count too, so sixteen outstanding links block new ones until
        // they expire or are saved.
        if (sessions.size() >= 16) throw new IllegalArgumentException("At most 16 editor links can be active");
        Path path = folder.resolve("models/" + id + ".bbmodel");
        // isRegularFile comes first because toRealPath throws on a missing file. Comparing real
        // paths rejects ids whose ".." segments or symlinks lead outside models. 16 * 1024 * 1024
        // is 16,777,216 bytes.
        if (!Files.isRegularFile(path)
                || !path.toRealPath().startsWith(folder.resolve("models").toRealPath())
                || Files.size(path) > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("Unknown or oversized model " + id);
        }
        // 32 random bytes format as 64 lowercase hex characters, which is exactly what the
        // [a-f0-9]{64} check in handle accepts.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = HexFormat.of().formatHex(random);
        // 3 * 60 * 60_000 ms is 10,800,000 ms, or three hours, matching the expiry the page tells
        // the user.
        sessions.put(token, new Session(id, path, hash(Files.readAllBytes(path)), now + 3 * 60 * 60_000L));
        return token;
    }

    void handle(HttpExchange exchange) throws IOException {
        // try-with-resources closes the exchange on every return and on any exception that
        // escapes.
        try (exchange) {
            Headers headers = exchange.getResponseHeaders();
            headers.set("Cache-Control", "no-store");
            headers.set("Referrer-Policy", "no-referrer");
            headers.set("X-Content-Type-Options", "nosniff");
            // "/edit/<token>/data" splits into ["", "edit", token, "data"], giving length 4.
            // "/edit/<token>" and "/edit/<token>/" both give length 3, because split drops
            // trailing empty strings. The second segment itself is never compared.
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length < 3 || parts.length > 4 || !parts[2].matches("[a-f0-9]{64}")) {
                reply(exchange, 404, "text/plain", "Unknown editor link");
                return;
            }
            String token = parts[2];
            Session session = sessions.get(token);
            // Expired entries are removed lazily here. For an unknown token the remove does
            // nothing.
            if (session == null || session.expires() < System.currentTimeMillis()) {
                sessions.remove(token);
                reply(exchange, 404, "text/plain", "Editor link expired or already used");
                return;
            }
            String method = exchange.getRequestMethod();
            boolean data = parts.length == 4 && parts[3].equals("data");
            // A four-segment path is only valid when its last segment is "data". Anything else is
            // a 404 before the method is considered.
            if (!data && parts.length == 4) {
                reply(exchange, 404, "text/plain", "Unknown path");
                return;
            }
            if (method.equals("GET")) {
                if (!data) {
                    // A fresh nonce per page load means the CSP admits only the inline script
                    // carrying that nonce. connect-src 'self' restricts the page's fetches to this
                    // server.
                    String nonce = UUID.randomUUID().toString();
                    headers.set("Content-Security-Policy", "default-src 'none'; script-src 'nonce-" + nonce
                            + "'; style-src 'unsafe-inline'; img-src data:; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'");
                    reply(exchange, 200, "text/html; charset=utf-8", html(token, nonce));
                    return;
                }
                // Reading the data rechecks that the file is still inside models and unchanged
                // since the link was made. A GET never consumes the token, so the page can be
                // reloaded until the save.
                if (!safe(session) || !hash(Files.readAllBytes(session.path())).equals(session.originalHash())) {
                    reply(exchange, 409, "text/plain", "The file changed. Request a fresh link.");
                    return;
                }
                // Files.readString decodes as UTF-8 and throws on malformed bytes. That exception
                // leaves handle after the exchange is closed.
                reply(exchange, 200, "application/json; charset=utf-8", Files.readString(session.path()));
                return;
            }
            // Everything other than GET or POST to the data path gets 405, including a POST to the
            // page path.
            if (!method.equals("POST") || !data) {
                headers.set("Allow", "GET, POST");
                reply(exchange, 405, "text/plain", "Unsupported method");
                return;
            }
            String requestOrigin = exchange.getRequestHeaders().getFirst("Origin");
            // A request with no Origin header passes. One that has it must match the stored origin
            // exactly.
            if (requestOrigin != null && !origin.equals(requestOrigin)) {
                reply(exchange, 403, "text/plain", "Origin is not allowed");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // The check is a case-insensitive prefix match, so "application/json; charset=utf-8"
            // is accepted.
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                reply(exchange, 415, "text/plain", "Use application/json");
                return;
            }
            // Reading one byte past the limit separates a body of exactly 16 MiB, which is
            // allowed, from a larger one, without reading the whole oversized body.
            byte[] body = exchange.getRequestBody().readNBytes(16 * 1024 * 1024 + 1);
            if (body.length > 16 * 1024 * 1024) {
                reply(exchange, 413, "text/plain", "Model exceeds 16 MiB");
                return;
            }
            // Locking the session object serializes concurrent POSTs on the same token. The
            // identity check then sees whether an earlier save already removed it.
            synchronized (session) {
                if (sessions.get(token) != session) {
                    reply(exchange, 409, "text/plain", "Link already used");
                    return;
                }
                // The hash is rechecked under the lock so a file changed after the link was issued
                // is never overwritten.
                if (!safe(session) || !hash(Files.readAllBytes(session.path())).equals(session.originalHash())) {
                    reply(exchange, 409, "text/plain", "The file changed. Request a fresh link.");
                    return;
                }
                // The temporary file is created in the model's own directory so the ATOMIC_MOVE
                // below stays on one filesystem.
                Path temporary = Files.createTempFile(session.path().getParent(), ".edit-", ".tmp");
                try {
                    Files.write(temporary, body);
                    // If validation throws, the copy and move are skipped. The original file stays
                    // untouched and the catch replies 400 with the error message.
                    ModelCompiler.validate(session.id(), temporary);
                    // The backup is written only after validation passes, and it overwrites any
                    // earlier .bak of the same model.
                    Files.copy(session.path(), session.path().resolveSibling(session.path().getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                    // After a successful move the temporary path no longer exists, so the
                    // deleteIfExists in finally does nothing. After a failure it removes the
                    // leftover file.
                    Files.move(temporary, session.path(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    // The token is dropped only after the file is replaced, so a rejected save
                    // leaves the link usable for another try.
                    sessions.remove(token);
                    String message;
                    try {
                        // A failing reload callback does not undo the save. The reply is still
                        // 200, and the message tells the user to reload by hand.
                        onSaved.run();
                        message = "Saved. Content reload requested.";
                    } catch (RuntimeException ignored) {
                        message = "Saved. Run /oi reload to apply.";
                    }
                    reply(exchange, 200, "text/plain", message + " This single-use link is now closed.");
                } catch (Exception error) {
                    reply(exchange, 400, "text/plain", "Not saved: " + error.getMessage());
                } finally {
                    Files.deleteIfExists(temporary);
                }
            }
        }
    }

    /**
     * Repeats the containment check from create on each access, because the file could have been
     * replaced by a link pointing elsewhere after the session was made.
     */
    private boolean safe(Session session) throws IOException {
        return Files.isRegularFile(session.path()) && session.path().toRealPath().startsWith(folder.resolve("models").toRealPath());
    }

    /**
     * Produces 64 lowercase hex characters. The AssertionError branch is unreachable in practice,
     * since every Java platform must provide SHA-256.
     */
    private static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * The body length is computed before sending headers so the response declares an exact
     * Content-Length. An empty text gives length 0, which HttpExchange treats as a chunked
     * response.
     */
    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Every outstanding token then answers 404 in handle. Files and the server itself are left as
     * they are.
     */
    void close() {
        sessions.clear();
    }

    /**
     * Builds the editor page. Its script fetches the model from /edit/<token>/data, renders the
     * rest pose on a canvas with depth-sorted, texture-mapped faces, and moves cubes or paints
     * textures only in the browser. Save POSTs the textarea text as application/json to the same
     * path. The "/edit/" prefix is fixed in the script, so the handler must be reached under it.
     * The token is hex and the nonce is a UUID string, so neither substitution can contain the
     * other placeholder or break the script literal.
     */
    private static String html(String token, String nonce) {
        return """
<!doctype html><html lang="en"><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>OpenItems model editor</title><style>
:root{color-scheme:dark;font:15px system-ui;background:#10151c;color:#e9f0f7}*{box-sizing:border-box}body{margin:0}header{padding:20px 24px;display:flex;gap:12px;align-items:center;border-bottom:1px solid #354152}header b{font-size:22px}header span{color:#9fafc1;flex:1}button,select,input{font:inherit;color:inherit;background:#253342;border:1px solid #4a6075;border-radius:7px;padding:8px}button{cursor:pointer}button.primary{background:#397d68;border-color:#63bb9d}main{display:grid;grid-template-columns:minmax(0,1fr) 340px;gap:18px;padding:20px}section{border:1px solid #354152;border-radius:12px;padding:16px;background:#17212c}#view{width:100%;height:520px;touch-action:none;border-radius:8px;background:#0e151e}label{display:block;margin:12px 0 6px;color:#b6c7d8}select{width:100%}.axes{display:flex;gap:8px}.axes input{width:30%}textarea{width:100%;height:240px;background:#0c141e;color:#dbe8f5;font:12px monospace;border:1px solid #354152;border-radius:7px;padding:12px}#paint{width:240px;height:240px;image-rendering:pixelated;touch-action:none;background:repeating-conic-gradient(#334 0% 25%,#223 0% 50%) 0/16px 16px}#status{padding:0 24px 20px;color:#8fdbb8;white-space:pre-wrap}p{color:#aebed0;line-height:1.5}details{margin-top:16px}small{color:#aebed0}@media(max-width:900px){main{grid-template-columns:1fr}#view{height:360px}header{flex-wrap:wrap}}
</style><header><b>OpenItems</b><span>Model editor · private, one-file link</span><button id="parse">Preview JSON</button><button class="primary" id="save">Save to server</button></header>
<main><section><canvas id="view"></canvas><p>Drag to orbit. Scroll to zoom. This editor shows the rest pose; the game plays your animations.</p><details><summary>Blockbench JSON</summary><p>Changes are validated before saving. A backup is kept beside the model.</p><textarea id="json" spellcheck="false"></textarea></details></section>
<section><label for="cube">Cube</label><select id="cube"></select><label>Move selected cube (pixels)</label><div class="axes"><input aria-label="X movement" id="x" type="number" value="0"><input aria-label="Y movement" id="y" type="number" value="0"><input aria-label="Z movement" id="z" type="number" value="0"></div><button id="move">Apply movement</button><label for="texture">Texture</label><select id="texture"></select><p><canvas id="paint" width="16" height="16"></canvas></p><input aria-label="Brush color" id="color" type="color" value="#ee5276"><input aria-label="Brush size" id="brush" type="number" min="1" max="32" value="1" style="width:75px"><label>Replace texture PNG</label><input id="upload" type="file" accept="image/png"><p><small>The link expires after three hours and accepts one successful save. It grants access only to this model. Download the source for a full desktop editing workflow.</small></p></section></main><div role="status" id="status">Loading model…</div>
<script nonce="__NONCE__">
const base='/edit/__TOKEN__/data', status=document.getElementById('status'), raw=document.getElementById('json'), view=document.getElementById('view'), ctx=view.getContext('2d'), paint=document.getElementById('paint'), pc=paint.getContext('2d');
let model=null,yaw=.7,pitch=-.35,zoom=12,drag=null,painting=false,images=[],loaded=-1;
const cubeSelect=document.getElementById('cube'), textureSelect=document.getElementById('texture');
function setStatus(text){status.textContent=text}function sync(){raw.value=JSON.stringify(model,null,2)}
function loadUI(){cubeSelect.replaceChildren();(model.elements||[]).forEach((c,i)=>{const o=document.createElement('option');o.value=i;o.textContent=c.name||'Cube '+i;cubeSelect.append(o)});textureSelect.replaceChildren();images=[];(model.textures||[]).forEach((t,i)=>{const o=document.createElement('option');o.value=i;o.textContent=t.name||'Texture '+i;textureSelect.append(o);const img=new Image();img.onload=()=>{images[i]=img;draw();if(i===Number(textureSelect.value))loadPaint()};if((t.source||'').startsWith('data:image/png;base64,'))img.src=t.source});loadPaint();draw()}
function loadPaint(){const img=images[Number(textureSelect.value)];loaded=-1;if(!img)return;if(img.width>2048||img.height>2048){setStatus('Painting supports textures up to 2048 × 2048. Use the JSON or a desktop editor for this texture.');return}paint.width=img.width;paint.height=img.height;pc.clearRect(0,0,paint.width,paint.height);pc.drawImage(img,0,0);loaded=Number(textureSelect.value)}textureSelect.onchange=loadPaint;
function rotate(p,o,r){let [x,y,z]=p.map((v,i)=>v-o[i]);for(let axis=0;axis<3;axis++){const a=(r[axis]||0)*Math.PI/180,c=Math.cos(a),s=Math.sin(a);if(axis===0){const q=y;y=q*c-z*s;z=q*s+z*c}else if(axis===1){const q=x;x=q*c+z*s;z=-q*s+z*c}else{const q=x;x=q*c-y*s;y=q*s+y*c}}return[x+o[0],y+o[1],z+o[2]]}
function projected(v,cx,cy,cz){let x=v[0]-cx,y=v[1]-cy,z=v[2]-cz;const q=x;x=q*Math.cos(yaw)+z*Math.sin(yaw);z=-q*Math.sin(yaw)+z*Math.cos(yaw);const t=y;y=t*Math.cos(pitch)-z*Math.sin(pitch);z=t*Math.sin(pitch)+z*Math.cos(pitch);return[view.width/2+x*zoom,view.height/2-y*zoom,z]}
function triangle(img,uv,p){const [u0,v0,u1,v1,u2,v2]=uv.flat(),[a,b,c]=p;const det=u0*(v1-v2)+u1*(v2-v0)+u2*(v0-v1);if(Math.abs(det)<.00001)return;const A=(a[0]*(v1-v2)+b[0]*(v2-v0)+c[0]*(v0-v1))/det,B=(a[1]*(v1-v2)+b[1]*(v2-v0)+c[1]*(v0-v1))/det,C=(a[0]*(u2-u1)+b[0]*(u0-u2)+c[0]*(u1-u0))/det,D=(a[1]*(u2-u1)+b[1]*(u0-u2)+c[1]*(u1-u0))/det,E=(a[0]*(u1*v2-u2*v1)+b[0]*(u2*v0-u0*v2)+c[0]*(u0*v1-u1*v0))/det,F=(a[1]*(u1*v2-u2*v1)+b[1]*(u2*v0-u0*v2)+c[1]*(u0*v1-u1*v0))/det;ctx.save();ctx.beginPath();ctx.moveTo(...a.slice(0,2));ctx.lineTo(...b.slice(0,2));ctx.lineTo(...c.slice(0,2));ctx.closePath();ctx.clip();ctx.transform(A,B,C,D,E,F);ctx.drawImage(img,0,0);ctx.restore()}
function draw(){view.width=Math.max(300,view.clientWidth);view.height=Math.max(240,view.clientHeight);ctx.clearRect(0,0,view.width,view.height);if(!model)return;const cubes=(model.elements||[]).filter(c=>c.from&&c.to),center=[0,0,0];if(!cubes.length)return;cubes.forEach(c=>center.forEach((_,i)=>center[i]+=(c.from[i]+c.to[i])/2/cubes.length));const hierarchy={};function groups(children,parents){(children||[]).forEach(c=>{if(typeof c==='string')hierarchy[c]=parents;else groups(c.children,[c,...parents])})}groups(model.outliner,[]);const all=[];const faceIndices={north:[0,1,3,2],south:[4,6,7,5],west:[0,2,6,4],east:[1,5,7,3],down:[0,4,5,1],up:[2,3,7,6]};cubes.forEach((c,index)=>{let verts=[];for(let z=0;z<2;z++)for(let y=0;y<2;y++)for(let x=0;x<2;x++){let p=[x?c.to[0]:c.from[0],y?c.to[1]:c.from[1],z?c.to[2]:c.from[2]];p=rotate(p,c.origin||[0,0,0],c.rotation||[0,0,0]);(hierarchy[c.uuid]||[]).forEach(g=>p=rotate(p,g.origin||[0,0,0],g.rotation||[0,0,0]));verts.push(projected(p,...center))}Object.entries(faceIndices).forEach(([face,ids])=>{const f=(c.faces||{})[face];if(!f||f.texture===null||f.texture===undefined)return;const points=ids.map(i=>verts[i]);all.push({p:points,f,index,depth:points.reduce((n,p)=>n+p[2],0)/4})})});all.sort((a,b)=>a.depth-b.depth);all.forEach(face=>{const p=face.p,source=(model.textures||[]),ti=typeof face.f.texture==='number'?face.f.texture:source.findIndex(t=>t.uuid===face.f.texture||t.id===String(face.f.texture)),img=images[ti],uv=face.f.uv||[0,0,16,16];ctx.beginPath();p.forEach((v,i)=>i?ctx.lineTo(v[0],v[1]):ctx.moveTo(v[0],v[1]));ctx.closePath();ctx.fillStyle=face.index===Number(cubeSelect.value)?'#b67c8b':'#64778c';ctx.fill();if(img){const res=model.resolution||{width:16,height:16},u0=uv[0]*img.width/res.width,v0=uv[1]*img.height/res.height,u1=uv[2]*img.width/res.width,v1=uv[3]*img.height/res.height;triangle(img,[[u0,v0],[u1,v0],[u1,v1]],[p[0],p[1],p[2]]);triangle(img,[[u0,v0],[u1,v1],[u0,v1]],[p[0],p[2],p[3]])}ctx.strokeStyle=face.index===Number(cubeSelect.value)?'#ffe1aa':'#182431';ctx.stroke()})}
view.onpointerdown=e=>{drag=[e.clientX,e.clientY];view.setPointerCapture(e.pointerId)};view.onpointermove=e=>{if(!drag)return;yaw+=(e.clientX-drag[0])*.01;pitch=Math.max(-1.5,Math.min(1.5,pitch+(e.clientY-drag[1])*.01));drag=[e.clientX,e.clientY];draw()};view.onpointerup=()=>drag=null;view.onwheel=e=>{e.preventDefault();zoom=Math.max(1,Math.min(80,zoom*Math.exp(-e.deltaY*.001)));draw()};cubeSelect.onchange=draw;window.onresize=draw;
document.getElementById('move').onclick=()=>{if(!model)return;const c=model.elements[Number(cubeSelect.value)];if(!c)return;const d=['x','y','z'].map(id=>Number(document.getElementById(id).value)||0);['from','to','origin'].forEach(k=>{if(c[k])c[k]=c[k].map((v,i)=>v+d[i])});sync();draw();setStatus('Movement applied locally. Save when ready.')};
function stroke(e){if(!painting||!model)return;const rect=paint.getBoundingClientRect(),x=(e.clientX-rect.left)*paint.width/rect.width,y=(e.clientY-rect.top)*paint.height/rect.height,size=Math.max(1,Math.min(32,Number(document.getElementById('brush').value)||1));pc.fillStyle=document.getElementById('color').value;pc.fillRect(Math.floor(x),Math.floor(y),size,size)}paint.onpointerdown=e=>{painting=true;paint.setPointerCapture(e.pointerId);stroke(e)};paint.onpointermove=stroke;paint.onpointerup=()=>{painting=false;if(loaded!==Number(textureSelect.value)||!model.textures[Number(textureSelect.value)])return;model.textures[Number(textureSelect.value)].source=paint.toDataURL('image/png');sync();const img=new Image();img.onload=()=>{images[Number(textureSelect.value)]=img;draw()};img.src=paint.toDataURL('image/png')};
document.getElementById('upload').onchange=e=>{const file=e.target.files[0];if(!file||file.size>16*1024*1024)return;const reader=new FileReader();reader.onload=()=>{const t=model.textures[Number(textureSelect.value)];if(!t)return;t.source=reader.result;sync();loadUI()};reader.readAsDataURL(file)};
document.getElementById('parse').onclick=()=>{try{model=JSON.parse(raw.value);loadUI();setStatus('Preview updated. Nothing saved yet.')}catch(e){setStatus('JSON error: '+e.message)}};
document.getElementById('save').onclick=async()=>{try{JSON.parse(raw.value);setStatus('Validating and saving…');const response=await fetch(base,{method:'POST',headers:{'Content-Type':'application/json'},body:raw.value});setStatus(await response.text());if(response.ok)document.getElementById('save').disabled=true}catch(e){setStatus('Save failed: '+e.message)}};
fetch(base).then(async response=>{if(!response.ok)throw Error(await response.text());return response.json()}).then(value=>{model=value;sync();loadUI();setStatus('Ready. Edits stay in your browser until you save.')}).catch(error=>setStatus(error.message));
</script></html>
""".replace("__TOKEN__", token).replace("__NONCE__", nonce);
    }
}
