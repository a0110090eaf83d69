/*
 * Serves resource-pack zips over HTTP from the versions directory, under /packs/<40-hex-hash>.zip,
 * and hands /edit/ and /maker/ requests to whichever editor or maker is currently set. The
 * constructor binds the server and starts it at once. publish records the hash that url() links to
 * and turns serving on, and disable turns it off again. A pack is served only while enabled, and
 * only if a matching regular file exists in the versions directory.
 */
package dev.openitems;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Serves published OpenItems resource packs over HTTP. */
final class PackHost implements AutoCloseable {
  private final HttpServer server; private final ExecutorService executor; private final Path versions; private final AtomicReference<String> current = new AtomicReference<>(); private final String publicUrl;
  /**
   * Written by publish/disable and read on the HTTP worker threads, hence volatile.
   */
  private volatile boolean enabled;
  private volatile ModelEditor editor; private boolean editorRegistered;
  private volatile MakerService maker; private boolean makerRegistered;
  /**
   * Trailing slashes are stripped so url() never yields a doubled slash: "host/base//" becomes
   * "host/base". Two daemon threads share a queue of 32 requests; once both are busy and the queue
   * is full, AbortPolicy rejects further requests.
   */
  PackHost(String bind,int port,String publicUrl,Path versions) throws IOException { this.publicUrl=publicUrl.replaceAll("/+$", ""); this.versions=versions; server=HttpServer.create(new InetSocketAddress(bind,port),32); executor=new ThreadPoolExecutor(2,2,0,TimeUnit.SECONDS,new ArrayBlockingQueue<>(32),r->{Thread t=new Thread(r,"OpenItems-pack-http");t.setDaemon(true);return t;},new ThreadPoolExecutor.AbortPolicy()); server.setExecutor(executor); server.createContext("/packs/",this::serve); server.start(); }
  /** Sets the editor; the /edit/ context is registered once and answers 404 while no editor is set. */
  void editor(ModelEditor value) { editor=value; if(!editorRegistered){server.createContext("/edit/",ex->{ var active=editor; if(active!=null)active.handle(ex); else {ex.sendResponseHeaders(404,-1); ex.close();} }); editorRegistered=true; } }
  // The /maker/ context is registered once; requests go to the currently set service, or get 404.
  void maker(MakerService value) { maker=value; if(!makerRegistered){server.createContext("/maker/",ex->{ var active=maker; if(active!=null)active.handle(ex); else {ex.sendResponseHeaders(404,-1); ex.close();} }); makerRegistered=true; } }
  /**
   * Any hash file in the versions directory stays downloadable, because serve checks only the name
   * pattern and the file's presence, not this current hash.
   */
  void publish(PackBuilder.Built built) { current.set(built.hash()); enabled=true; }
  void disable() { enabled=false; }
  String url() { return publicUrl+"/packs/"+current.get()+".zip"; }
  int port() { return server.getAddress().getPort(); }
  /**
   * "/packs/" is 7 characters, so substring(7,47) is exactly the 40 hex digits the regex allowed.
   * try(ex) closes the exchange on every early return. If-None-Match must equal the quoted hash
   * exactly to get 304. For HEAD, Content-Length is set by hand because length -1 sends no body.
   */
  private void serve(HttpExchange ex) throws IOException { try(ex){ if(!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")){ex.getResponseHeaders().set("Allow","GET, HEAD"); ex.sendResponseHeaders(405,-1); return;} String path=ex.getRequestURI().getPath(); if(!enabled || !path.matches("/packs/[a-f0-9]{40}\\.zip")) {ex.sendResponseHeaders(404,-1);return;} String hash=path.substring(7,47); Path file=versions.resolve(hash+".zip"); if(!Files.isRegularFile(file)){ex.sendResponseHeaders(404,-1);return;} Headers h=ex.getResponseHeaders(); h.set("Content-Type","application/zip"); h.set("Cache-Control","public, max-age=31536000, immutable"); h.set("ETag","\""+hash+"\""); h.set("X-Content-Type-Options","nosniff"); if (("\"" + hash + "\"").equals(ex.getRequestHeaders().getFirst("If-None-Match"))) { ex.sendResponseHeaders(304, -1); return; } if(ex.getRequestMethod().equals("HEAD")){h.set("Content-Length",Long.toString(Files.size(file)));ex.sendResponseHeaders(200,-1);return;} ex.sendResponseHeaders(200,Files.size(file)); try(InputStream in=Files.newInputStream(file)){in.transferTo(ex.getResponseBody());} } }
  @Override public void close() { server.stop(0); executor.shutdownNow(); }
}
