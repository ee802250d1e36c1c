/*
 * Keeps a saved memory of straight lines between two points in a dimension and decides whether
 * each is clear for radio (total water length under the configured barrier) or for sound (every
 * crossed block is water). Callers use query, which answers from a decision cache or queues the
 * line. tick then turns queued lines into per-chunk fragments of block cells, admits them under
 * size budgets and samples their blocks within a time budget. Chunk loads and water changes
 * re-queue affected fragments through the chunk watch index, and every fragment change republishes
 * its ray's decision. bind must run first, because levels cannot be reached without a server.
 */
package com.lorvivik.radiosilence.world;

import com.lorvivik.radiosilence.RadioSilenceConfig;
import com.lorvivik.radiosilence.core.GridRay;
import com.lorvivik.radiosilence.network.ChunklessHooks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class RememberedPaths extends SavedData {
	/**
	 * New data starts empty, and stored data is rebuilt through load.
	 */
	public static final SavedData.Factory<RememberedPaths> FACTORY = new SavedData.Factory<>(RememberedPaths::new, RememberedPaths::load);
	/**
	 * MAX_FRAGMENTS and MAX_CELLS limit both a single ray and the totals over all stored rays,
	 * MAX_PATHS limits stored rays, and MAX_REQUESTS limits lines waiting for tick.
	 */
	private static final int MAX_PATHS = 8192;
	private static final int MAX_FRAGMENTS = 65536;
	private static final int MAX_CELLS = 1_000_000;
	private static final int MAX_REQUESTS = 4096;
	/**
	 * clear is only true when pending is false; BLOCKED and PENDING are shared instances.
	 */
	public record Decision(boolean clear,boolean pending) {}
	private static final Decision BLOCKED=new Decision(false,false),PENDING=new Decision(false,true);
	/**
	 * Insertion order is the eviction order used by admit, oldest first.
	 */
	private final Map<Key,Ray> paths=new LinkedHashMap<>();
	private final Map<ChunkKey,Set<Fragment>> watches=new HashMap<>();
	/**
	 * Insertion order sets sampling order; adding a fragment that is already queued keeps its
	 * place.
	 */
	private final LinkedHashSet<Fragment> dirty=new LinkedHashSet<>();
	/**
	 * Holds the published decision of each stored ray plus cached BLOCKED answers for refused keys
	 * until they are pruned.
	 */
	private final ConcurrentHashMap<Key,Decision> decisions=new ConcurrentHashMap<>();
	/**
	 * query touches only these concurrent fields and decisions, which keep one pending request per
	 * key and count the queue.
	 */
	private final ConcurrentHashMap<Key,Boolean> requested=new ConcurrentHashMap<>();
	private final ConcurrentLinkedQueue<Key> requests=new ConcurrentLinkedQueue<>();
	private final AtomicInteger requestCount=new AtomicInteger();
	private MinecraftServer server;
	private volatile long clock;
	/**
	 * cells and fragments are running totals over paths, kept by add and remove; barrier caches
	 * the configured water limit.
	 */
	private int cells,fragments; private double barrier;
	/**
	 * radioChanged marks a flip or removal of a backhaul radio decision and is flushed to
	 * ChunklessHooks by tick, chunkLoaded and waterChanged; stationContacts maps a dimension to
	 * exact endpoint positions.
	 */
	private boolean radioChanged; private Map<String,Set<Vec3>> stationContacts=Map.of(); private long refused;

	/**
	 * Fragments restored by load keep their saved values, but those in chunks that are already
	 * loaded are re-sampled, and every ray is published so each has a decision.
	 */
	public void bind(MinecraftServer value){server=value;barrier=RadioSilenceConfig.WATER_BARRIER.get();for(Ray ray:paths.values()){for(Fragment fragment:ray.parts)if(loaded(fragment.chunk))invalidate(fragment);publish(ray);}}
	public Decision query(String dimension,Vec3 start,Vec3 end,boolean acoustic){return query(dimension,start,end,acoustic,false);}
	/**
	 * The first call for a key enqueues it and returns PENDING, and repeat calls return PENDING
	 * until tick publishes a decision. When the queue is full, the reservation is undone and
	 * BLOCKED is returned uncached, so a later call can try again.
	 */
	public Decision query(String dimension,Vec3 start,Vec3 end,boolean acoustic,boolean backhaul){if(!finite(start)||!finite(end)||start.distanceToSqr(end)>32768.0*32768.0)return BLOCKED;var key=Key.of(dimension,acoustic,backhaul,start,end);var known=decisions.get(key);if(known!=null)return known;if(requested.putIfAbsent(key,Boolean.TRUE)==null){if(requestCount.incrementAndGet()>MAX_REQUESTS){requestCount.decrementAndGet();requested.remove(key);return BLOCKED;}requests.add(key);}return PENDING;}

	/**
	 * Acoustic decisions ignore the barrier, so only radio rays are republished when it changes.
	 */
	public void tick(){clock++;double configured=RadioSilenceConfig.WATER_BARRIER.get();if(configured!=barrier){barrier=configured;for(var ray:paths.values())if(!ray.key.acoustic)publish(ray);}
		long installDeadline=System.nanoTime()+2_000_000L;
		// At most 32 lines are installed per tick. Request bookkeeping is released first so the
		// key can be asked for again later, and a refused key is cached as BLOCKED only while the
		// cache stays under 16384 entries.
		for(int installed=32;installed-->0&&System.nanoTime()<installDeadline;){var key=requests.poll();if(key==null)break;requestCount.decrementAndGet();requested.remove(key);if(paths.containsKey(key))continue;Ray ray=geometry(key);if(ray==null||!admit(ray)){refused++;if(decisions.size()<16384)decisions.put(key,BLOCKED);continue;}add(ray);for(Fragment fragment:ray.parts)if(loaded(fragment.chunk))invalidate(fragment);publish(ray);setDirty();}
		long deadline=System.nanoTime()+2_000_000L;
		// Up to 8192 block reads are shared by all queued fragments. A fragment whose level or
		// chunk is missing leaves the queue neither known nor pending, and a later chunk load
		// queues it again.
		for(int reads=8192;reads>0&&!dirty.isEmpty()&&System.nanoTime()<deadline;){Fragment fragment=dirty.iterator().next();ServerLevel level=level(fragment.chunk.dimension);if(level==null||!loaded(fragment.chunk)){fragment.pending=false;fragment.known=false;dirty.remove(fragment);publish(fragment.ray);continue;}
			// A null state ends the pass early. The deadline is checked every 64 cells, and
			// partial totals stay in the sample fields.
			while(fragment.cursor<fragment.positions.length&&reads-->0){BlockPos pos=BlockPos.of(fragment.positions[fragment.cursor]);BlockState state=WaterPaths.loadedState(level,pos);if(state==null)break;boolean water=state.getFluidState().is(FluidTags.WATER);fragment.sampleAllWater&=water;if(water)fragment.sampleWater+=fragment.lengths[fragment.cursor];fragment.cursor++;if((fragment.cursor&63)==0&&System.nanoTime()>=deadline)break;}
			// An unfinished fragment ends sampling for this tick and resumes from its cursor next
			// tick, since it stays first in dirty. Only a finished pass copies the sample into the
			// committed values.
			if(fragment.cursor!=fragment.positions.length)break;fragment.known=true;fragment.pending=false;fragment.allWater=fragment.sampleAllWater;fragment.water=fragment.sampleWater;dirty.remove(fragment);publish(fragment.ray);setDirty();}
		// Every 1200 ticks, cached answers for keys that are not stored, such as refused BLOCKED
		// entries, are dropped so those lines can be requested again.
		if(clock%1200L==0)decisions.keySet().removeIf(key->!paths.containsKey(key));
		if(radioChanged){radioChanged=false;ChunklessHooks.environmentChanged(server);}}

	public void chunkLoaded(ServerLevel level,ChunkPos pos){var touched=watches.get(new ChunkKey(level.dimension().location().toString(),pos.toLong()));if(touched!=null)for(var fragment:touched)invalidate(fragment);if(radioChanged){radioChanged=false;ChunklessHooks.environmentChanged(server);}}
	/**
	 * The sorted lookup array is binary searched, so only fragments whose cells include this exact
	 * block are re-sampled.
	 */
	public void waterChanged(ServerLevel level,BlockPos pos){var touched=watches.get(new ChunkKey(level.dimension().location().toString(),ChunkPos.asLong(pos.getX()>>4,pos.getZ()>>4)));if(touched==null)return;long position=pos.asLong();for(var fragment:touched)if(Arrays.binarySearch(fragment.lookup,position)>=0)invalidate(fragment);if(radioChanged){radioChanged=false;ChunklessHooks.environmentChanged(server);}}
	/**
	 * The committed water values stay in place, but known is false and pending is true, so publish
	 * reports pending; sampling restarts from the first cell.
	 */
	private void invalidate(Fragment fragment){fragment.known=false;fragment.pending=true;fragment.cursor=0;fragment.sampleAllWater=true;fragment.sampleWater=0;dirty.add(fragment);publish(fragment.ray);setDirty();}
	/**
	 * Example with barrier 4.0: a radio ray whose known fragments hold 1.5 and 2.0 gives 3.5,
	 * which is below 4.0, so it is clear. An acoustic ray needs every fragment to be known and all
	 * water, and any pending fragment makes the decision pending and not clear.
	 */
	private void publish(Ray ray){boolean pending=false,all=true;double weighted=0;for(Fragment fragment:ray.parts){pending|=fragment.pending;all&=fragment.known&&fragment.allWater;if(fragment.known)weighted+=fragment.water;}var value=new Decision(!pending&&(ray.key.acoustic?all:weighted<barrier),pending);var previous=decisions.put(ray.key,value);if(!ray.key.acoustic&&ray.key.backhaul&&(previous==null||previous.clear!=value.clear))radioChanged=true;}
	/**
	 * Backhaul rays need both endpoints among the dimension's station contacts, and no chunk may
	 * watch 1024 or more fragments. To fit the budgets, the oldest unpinned rays are evicted one
	 * by one; if only pinned rays remain, the ray is refused, and rays already evicted stay
	 * removed.
	 */
	private boolean admit(Ray ray){var contacts=stationContacts.getOrDefault(ray.key.dimension,Set.of());if(ray.key.backhaul&&(!contacts.contains(ray.key.start)||!contacts.contains(ray.key.end)))return false;if(ray.parts.size()>MAX_FRAGMENTS||ray.cells>MAX_CELLS)return false;for(Fragment fragment:ray.parts)if(watches.getOrDefault(fragment.chunk,Set.of()).size()>=1024)return false;while(paths.size()>=MAX_PATHS||fragments+ray.parts.size()>MAX_FRAGMENTS||cells+ray.cells>MAX_CELLS){var oldest=paths.values().stream().filter(candidate->!pinned(candidate)).findFirst().orElse(null);if(oldest==null)return false;remove(oldest);}return true;}
	/**
	 * The caller must have admitted the ray; each fragment is registered under its chunk so loads
	 * and water changes can find it.
	 */
	private void add(Ray ray){paths.put(ray.key,ray);cells+=ray.cells;fragments+=ray.parts.size();for(Fragment fragment:ray.parts)watches.computeIfAbsent(fragment.chunk,ignored->new LinkedHashSet<>()).add(fragment);}
	/**
	 * Its decision is removed too, so the next query for the key queues it again; empty watch sets
	 * are dropped.
	 */
	private void remove(Ray ray){paths.remove(ray.key);decisions.remove(ray.key);cells-=ray.cells;fragments-=ray.parts.size();for(Fragment fragment:ray.parts){dirty.remove(fragment);Set<Fragment> touched=watches.get(fragment.chunk);touched.remove(fragment);if(touched.isEmpty())watches.remove(fragment.chunk);}if(!ray.key.acoustic&&ray.key.backhaul)radioChanged=true;setDirty();}
	/**
	 * getChunkNow never loads a chunk, so this is false for chunks that are not in memory.
	 */
	private boolean loaded(ChunkKey key){ServerLevel level=level(key.dimension);var position=new ChunkPos(key.chunk);return level!=null&&level.getChunkSource().getChunkNow(position.x,position.z)!=null;}
	/**
	 * Returns null until bind has stored a server.
	 */
	private ServerLevel level(String dimension){return server==null?null:server.getLevel(ResourceKey.create(Registries.DIMENSION,ResourceLocation.parse(dimension)));}
	/**
	 * Replaces the map, which only affects later admission and eviction; stored rays are not
	 * checked again.
	 */
	public void retainStations(Map<String,Set<Vec3>> contacts){stationContacts=contacts;}
	private boolean pinned(Ray ray){if(!ray.key.backhaul)return false;var contacts=stationContacts.getOrDefault(ray.key.dimension,Set.of());return contacts.contains(ray.key.start)&&contacts.contains(ray.key.end);}
	public String status(){return"paths="+paths.size()+", pathCells="+cells+", pendingFragments="+dirty.size()+", pathRequests="+requestCount.get()+", refusedPaths="+refused;}
	/**
	 * Limits are 3.0E7 on x and z and 1.0E6 on y, and null counts as not finite.
	 */
	private static boolean finite(Vec3 point){return point!=null&&Double.isFinite(point.x)&&Double.isFinite(point.y)&&Double.isFinite(point.z)&&Math.abs(point.x)<=3.0E7&&Math.abs(point.z)<=3.0E7&&Math.abs(point.y)<=1.0E6;}
	// Long radio rays only sample the 64 blocks next to each end.
	private static Ray geometry(Key key){Map<Long,List<Cell>> chunks=new LinkedHashMap<>();var start=key.start;var end=key.end;if(!key.acoustic&&start.distanceTo(end)>1024.0){var direction=end.subtract(start).scale(64/start.distanceTo(end));if(!segment(start,start.add(direction),chunks)||!segment(end.subtract(direction),end,chunks))return null;}else if(!segment(start,end,chunks))return null;Ray ray=new Ray(key);for(var entry:chunks.entrySet()){var fragmentCells=entry.getValue();var positions=new long[fragmentCells.size()];var lengths=new double[fragmentCells.size()];for(int i=0;i<fragmentCells.size();i++){positions[i]=fragmentCells.get(i).position;lengths[i]=fragmentCells.get(i).length;}ray.parts.add(new Fragment(ray,new ChunkKey(key.dimension,entry.getKey()),positions,lengths));ray.cells+=fragmentCells.size();}return ray;}
	/**
	 * Cells with length of 1e-08 or less, where the walk only grazes an edge or corner, are
	 * dropped. Cells are grouped by chunk in first-touch order, and geometry turns each group into
	 * one fragment; the walk is capped at 16384 steps.
	 */
	private static boolean segment(Vec3 start,Vec3 end,Map<Long,List<Cell>> chunks){return GridRay.walk(start.x,start.y,start.z,end.x,end.y,end.z,16384,(x,y,z,length)->{if(length>1e-08)chunks.computeIfAbsent(ChunkPos.asLong(x>>4,z>>4),ignored->new ArrayList<>()).add(new Cell(BlockPos.asLong(x,y,z),length));return true;});}

	/**
	 * Only endpoints and flags are stored, and geometry is rebuilt on load. A proof is written
	 * only for a settled fragment (known and not pending), keyed by its chunk.
	 */
	@Override public CompoundTag save(CompoundTag tag,HolderLookup.Provider lookup){tag.putInt("schema",1);ListTag rays=new ListTag();for(Ray ray:paths.values()){CompoundTag item=new CompoundTag();item.putString("dimension",ray.key.dimension);item.putBoolean("acoustic",ray.key.acoustic);item.putBoolean("backhaul",ray.key.backhaul);point(item,"a",ray.key.start);point(item,"b",ray.key.end);ListTag proofs=new ListTag();for(Fragment fragment:ray.parts){if(!fragment.known||fragment.pending)continue;CompoundTag proof=new CompoundTag();proof.putLong("chunk",fragment.chunk.chunk);proof.putDouble("water",fragment.water);proof.putBoolean("allWater",fragment.allWater);proofs.add(proof);}item.put("proofs",proofs);rays.add(item);}tag.put("rays",rays);return tag;}
	/**
	 * Any schema other than 1 yields empty memory. Entries with bad endpoints or dimension,
	 * duplicates and rays over the budgets are skipped. A proof must hold finite water between 0
	 * and 100000, which marks that fragment known but not pending, and no decision exists until
	 * bind publishes.
	 */
	private static RememberedPaths load(CompoundTag tag,HolderLookup.Provider lookup){var memory=new RememberedPaths();if(tag.getInt("schema")!=1)return memory;var rays=tag.getList("rays",Tag.TAG_COMPOUND);for(int i=0;i<Math.min(rays.size(),MAX_PATHS);i++){var item=rays.getCompound(i);var start=point(item,"a");var end=point(item,"b");if(!finite(start)||!finite(end)||start.distanceToSqr(end)>32768.0*32768.0)continue;var dimension=item.getString("dimension");if(ResourceLocation.tryParse(dimension)==null)continue;var ray=geometry(Key.of(dimension,item.getBoolean("acoustic"),item.getBoolean("backhaul"),start,end));if(ray==null||memory.paths.containsKey(ray.key)||memory.cells+ray.cells>MAX_CELLS||memory.fragments+ray.parts.size()>MAX_FRAGMENTS)continue;var proofs=new HashMap<Long,CompoundTag>();var list=item.getList("proofs",Tag.TAG_COMPOUND);for(int j=0;j<Math.min(list.size(),MAX_PATHS);j++)proofs.put(list.getCompound(j).getLong("chunk"),list.getCompound(j));for(Fragment fragment:ray.parts){var proof=proofs.get(fragment.chunk.chunk);if(proof==null)continue;double water=proof.getDouble("water");if(Double.isFinite(water)&&!(water<0)&&!(water>100000)){fragment.known=true;fragment.water=water;fragment.allWater=proof.getBoolean("allWater");}}memory.add(ray);}return memory;}
	/**
	 * Prefix "a" writes the keys "ax", "ay" and "az".
	 */
	private static void point(CompoundTag tag,String prefix,Vec3 value){tag.putDouble(prefix+"x",value.x);tag.putDouble(prefix+"y",value.y);tag.putDouble(prefix+"z",value.z);}
	private static Vec3 point(CompoundTag tag,String prefix){return new Vec3(tag.getDouble(prefix+"x"),tag.getDouble(prefix+"y"),tag.getDouble(prefix+"z"));}
	// Endpoints are ordered so that a path and its reverse share one key.
	private record Key(String dimension,boolean acoustic,boolean backhaul,Vec3 start,Vec3 end){static Key of(String dimension,boolean acoustic,boolean backhaul,Vec3 start,Vec3 end){int order=Double.compare(start.x,end.x);if(order==0)order=Double.compare(start.y,end.y);if(order==0)order=Double.compare(start.z,end.z);return order<=0?new Key(dimension,acoustic,backhaul,start,end):new Key(dimension,acoustic,backhaul,end,start);}}
	/**
	 * Chunk key: the dimension id plus ChunkPos packed as a long.
	 */
	private record ChunkKey(String dimension,long chunk){}
	/**
	 * Block position packed as a long, and the length of the ray inside that block.
	 */
	private record Cell(long position,double length){}
	/**
	 * parts holds one fragment per chunk the ray crosses, and cells is the sum of their cell
	 * counts.
	 */
	private static final class Ray{final Key key;final List<Fragment> parts=new ArrayList<>();int cells;Ray(Key key){this.key=key;}}
	/**
	 * positions and lengths are parallel and in walk order, and lookup is a sorted copy for binary
	 * search. known, allWater and water are committed results, while cursor, sampleAllWater and
	 * sampleWater track the pass in progress.
	 */
	private static final class Fragment{final Ray ray;final ChunkKey chunk;final long[] positions;final long[] lookup;final double[] lengths;boolean known,pending;boolean allWater;double water;int cursor;boolean sampleAllWater;double sampleWater;Fragment(Ray ray,ChunkKey chunk,long[] positions,double[] lengths){this.ray=ray;this.chunk=chunk;this.positions=positions;this.lengths=lengths;this.lookup=positions.clone();Arrays.sort(lookup);}}
}
