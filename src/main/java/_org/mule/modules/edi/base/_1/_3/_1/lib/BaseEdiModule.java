package _org.mule.modules.edi.base._1._3._1.lib;

import com.garletia.api.b2b.B2BProvider;
import com.garletia.api.b2b.config.QueryObject;
import com.garletia.api.b2b.factory.Factory;
import com.garletia.api.b2b.transmission.Transmission;
import com.garletia.flatfile.schema.model.EdiSchema;
import com.garletia.flatfile.schema.model.EdiSchemaVersion;
import com.garletia.flatfile.schema.model.Structure;
import com.garletia.flatfile.schema.yaml.YamlReader;
import com.garletia.flatfile.schema.yaml.YamlReader$;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.mule.api.MuleContext;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.util.lock.LockFactory;

import scala.collection.convert.WrapAsJava$;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;

/** Base class for EDI modules */

public abstract class BaseEdiModule {

	// Search path list holding only the current directory
	public static List<String> CURRENT_DIR_LIST = List$.MODULE$.empty().$colon$colon("");

	/** Lock wait time (seconds) */
	private static final long LOCK_WAIT_SECONDS = 15;

	/* Connectivity with the B2B Provider of Partner Manager */
	protected B2BProvider b2bProvider;
	    
	/* Hides dependence on Partner Manager services */
	protected TransmissionSupport transmissionSupport;
	
	/* Query object factory that returns current query */
    protected Factory<QueryObject> queryObjectFactory;

	/** Combined EDI schema drawn from configuration strings */
	private EdiSchema combinedSchema;

	/** Used to store numbers and strings to maintain sequence numbers */
	private ObjectStore counterObjectStore;
	
	/** Lock factory for serializing around critical sections */
	private LockFactory lockFactory;
	
	/** Bean method for setting up object store */
	public synchronized void setCounterObjectStore(ObjectStore<? extends Serializable> os) {
		counterObjectStore = os;
	}

	// Abstracted methods concerned with EDI parsing
	public abstract java.util.List<String> getSchemas();

	protected abstract MuleRegistry getRegistry();

	/* Cache of all loaded schema structures */
	private Map<String, Structure> loadedSchemas = new ConcurrentHashMap<String, Structure>();

	// Get combined schema
	public EdiSchema getCombinedSchema() {
		return combinedSchema;
	}

    /** Java equivalent of map.getOrDefault in Java 8 */
	public static Object getOrDefault(java.util.Map<String, Object> map, String key, Object dflt) {
        // A key mapped to null returns null, not dflt, just as Java 8's getOrDefault does.
        if (map.containsKey(key)) {
        	return map.get(key);
        }
        
        return dflt;
	}
	
	/** Start method */
	protected void doStart() {
		// Must run before any sequence or identifier method, since they all need lockFactory.
		MuleContext context = (MuleContext) getRegistry().lookupObject("_muleContext");
		lockFactory = context.getLockFactory();
		
		/* Find object store if not injected */
		if (counterObjectStore == null) {
			
			// Used only when no store was injected through setCounterObjectStore.
			counterObjectStore = (ObjectStore) getRegistry().lookupObject("_defaultUserObjectStore");

			if (counterObjectStore == null) {
				throw new IllegalArgumentException("Unable to acquire an object store.");
			}
		}
	}

	/** Get non-null string or default value */
	protected String nonnull(Serializable value, String dflt) {
		// Non-string values are returned as their toString form.
		return (value != null) ? value.toString() : dflt;
	}

	/** Check for null or empty string */
	protected boolean isEmpty(String s) {
		return (s == null) || (s.length() == 0);
	}
	
	/** Default value if key is not set in map */
	protected void setNullDefault(String key, String dflt, java.util.Map<String, Object> map) {
		// Unlike getOrDefault, a key mapped to null is treated as unset. An empty or null dflt
		// leaves the map unchanged.
		if ((map.get(key) == null) && !isEmpty(dflt)) {
			map.put(key, dflt);
		}
	}
	
	/** Validate character values for properties stored as Java characters */
	protected Character validateSeparator(Character separator, String id) {
		// Letters and digits are rejected. Any other character is returned unchanged.
		if ( Character.isAlphabetic(separator) || Character.isDigit(separator) ) {
			throw new IllegalArgumentException("Invalid separator or substitution character " + 
												separator + " for " + id);
		}
		
		return separator;
	}

	/** Validate alphanumeric string id properties */
	protected String validateIdProperty(String value, int min, int max, String id) {
		
		int len = value.length();
		
		if ((len < min) || (len > max)) {
			throw new IllegalArgumentException((len < min) ? "Value '" + value + "' too short for " +
					id :
					"Value '" + value + "' too long for " + id);
		}

		char chr;
		for (int i = 0; i < len; i++) {
			chr = value.charAt(i);
			// Only ASCII letters and digits are allowed; accented letters are rejected.
			if ((chr >= 'A') && (chr <= 'Z')) continue;
			if ((chr >= 'a') && (chr <= 'z')) continue;
			if ((chr >= '0') && (chr <= '9')) continue;
			throw new IllegalArgumentException("Character '" + chr + "' not allowed in id value " + id);
		}
		
		return value;
	}
	
	/** 
	 * Get next integer in sequence. If the sequence does not exist, then is created inside
	 * a critical section using the object store.
	 */
	
	protected Integer getNextInteger(String sequence, int start) {
		// The lock is named after the sequence, so different sequences don't block each other.
		// lockFactory is only set by doStart, which must run first.
		Lock numbLock = lockFactory.createLock(sequence);
		 
		// Get the lock, but raise error if lock not obtained 
		try {
			if (!numbLock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS)) {
				throw new RuntimeException("Could not acquire lock to increment number " + sequence);
			}
			
			// It is our responsibility to release the lock
			try {
				Integer seqNumb;
				
				if (counterObjectStore.contains(sequence)) { 
					// The stored value must be an Integer, so an Integer sequence and a Long
					// sequence must never share a name. The same store also holds identifiers from
					// cacheIdentifier.
					seqNumb = (Integer) counterObjectStore.retrieve(sequence);	
					seqNumb += 1;
					// The old entry is removed before the new value is stored, because an object
					// store rejects a store under a key that already holds a value.
					counterObjectStore.remove(sequence);
				} else {
					// A new sequence returns start itself. Later calls return start+1, start+2 and
					// so on.
					seqNumb = start;						
				}
				
				counterObjectStore.store(sequence, seqNumb);
				
				return seqNumb;
			} catch (ObjectStoreException ex) {
				throw new RuntimeException("Could not increment number " + sequence, ex);
			} finally {
			    // Released only after the store is updated, so the read, remove and store steps
			    // happen as one step for each sequence name.
			    numbLock.unlock();
			}
		} catch (InterruptedException ie) {
			// Thread interrupted
			throw new RuntimeException("Failed acquiring lock to increment number " + sequence);
		}
	}
	
	/** Similar method for longs */
	protected Long getNextLong(String sequence, long start) {
		Lock numbLock = lockFactory.createLock(sequence);
		// Get the lock, but raise error if lock not obtained 
		try {
			if (!numbLock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS)) {
				throw new RuntimeException("Could not acquire lock to increment number " + sequence);
			}
			
			// It is our responsibility to release the lock
			try {
				Long seqNumb;
				
				if (counterObjectStore.contains(sequence)) { 
					// The stored value must be a Long. An Integer stored under the same name by
					// getNextInteger fails this cast.
					seqNumb = (Long) counterObjectStore.retrieve(sequence);	
					seqNumb += 1;
					counterObjectStore.remove(sequence);
				} else {
					seqNumb = start;						
				}
				
				counterObjectStore.store(sequence, seqNumb);
				
				return seqNumb;
			} catch (ObjectStoreException ex) {
				throw new RuntimeException("Could not increment number " + sequence, ex);
			} finally {
				numbLock.unlock();
			}
		} catch (InterruptedException ie) {
			// Thread interrupted
			throw new RuntimeException("Failed acquiring lock to increment number " + sequence);
		}
	}

	/** Method for incrementing the numeric suffix of a string */
	protected String incrementString(String str, int max) {
		int i, len = str.length();
		
		// Find '0'-'9' start of decimal section
		for (i=len; i>0; i--) {
			char chr = str.charAt(i - 1);
			
			if ((chr < '0') || (chr > '9')) break;
		}
		
		long numVal = 0;
		if (i < len) {
			// A digit suffix too long for a long makes parseLong throw NumberFormatException.
			numVal = Long.parseLong(str.substring(i));			
		}
		
		numVal++;
		
		String numStr = Long.toString(numVal);
		
		// Leading digits are dropped to keep the result within max. For "ABC0099" with max 7, i=3
		// and 99 becomes "100", so excess is -1 and the result is "ABC100". For "AB99" with max 4,
		// excess is 1 and the result wraps to "AB00". A string with no digits gains "1": "ABC"
		// gives "ABC1".
		int excess = i + numStr.length() - max;
		
		if (excess > 0) {	
			if (excess < numStr.length()) {
				numStr = numStr.substring(excess);			
			} else {
				// No digits can be kept, as with "ABCD" at max 4, where excess equals the length
				// of "1".
				throw new RuntimeException("Unable to increment string already at maximum length");
			}
		}
		
		return str.substring(0, i) + numStr;	
	}
	
	/** Return next string in sequence */
	protected String getNextString(String sequence, String start, int max) {
		Lock numbLock = lockFactory.createLock(sequence);
		// Get the lock, but raise error if lock not obtained 
		try {
			if (!numbLock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS)) {
				throw new RuntimeException("Could not acquire lock to update identifier " + sequence);
			}

			// It is our responsibility to release the lock
			try {
				String seqStr;
				
				if (counterObjectStore.contains(sequence)) { 
					// Whatever type is stored, its toString form is incremented.
					seqStr = counterObjectStore.retrieve(sequence).toString();	
					// Throws at runtime when the value has reached max with all digits used; the
					// stored value is then left unchanged.
					seqStr = incrementString(seqStr, max);
					counterObjectStore.remove(sequence);
				} else {
					seqStr = start;						
				}
				
				counterObjectStore.store(sequence, seqStr);
				return seqStr;
			} catch (ObjectStoreException ex) {
				throw new RuntimeException("Could not update identifier " + sequence, ex);
			} finally {
				numbLock.unlock();
			}
		} catch (InterruptedException ie) {
			// Thread interrupted
			throw new RuntimeException("Failed acquiring lock to update identifier " + sequence);
		}
	}

	/**
	 * Uniqueness checker. If identifier is unique then caches it and returns true;
	 * otherwise returns false.
	 */
	public boolean cacheIdentifier(String ident)  {
		Lock uniqueLock = lockFactory.createLock(ident);
		
		// Get the lock, but raise error if lock not obtained 
		try {
			if (!uniqueLock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS)) {
				throw new RuntimeException("Could not acquire lock to cache identifier " + ident);
			}
			
			// It is our responsibility to release the lock
		    try {
		    	// Identifiers share the object store with the sequence counters, so an identifier
		    	// equal to a sequence name counts as already seen.
		    	if (counterObjectStore.contains(ident)) {
		    		return false;
		    	}
		    	
		    	// Only the presence of the key is checked later; the stored value is never read
		    	// here.
		    	counterObjectStore.store(ident, "");
		    	
		    	return true;
		    } catch (ObjectStoreException ex) {
		    	throw new RuntimeException("Could not cache identifier " + ident, ex);
		    } finally {
		    	uniqueLock.unlock();
		    }
		} catch (InterruptedException ie) {
			// Thread interrupted
			throw new RuntimeException("Failed acquiring lock to cache identifier " + ident);
		}
	}
	
	/** Create schema path according to EDI type, version and ident */
	private static String schemaPath(String edi, String version, String ident) {
		// Cache key for loadedSchemas, shared by buildCombinedSchema and getSchema. For example,
		// ("X12", "005010", "850") gives "/x12/005010/850.esl" on Unix. The ident keeps its case.
		return File.separator + edi.toLowerCase() + File.separator + version.toLowerCase() +
			   File.separator + ident + ".esl";
	}

	/** Merge acknowledgement structures into EDI schema */
	private static EdiSchema mergeAcks(java.util.List<Structure> acks, EdiSchema merged) {
		if (acks != null) {
			for (Structure struct : acks) {
				// Each merge returns a new schema, so the result is reassigned. A null ack list
				// leaves the schema unchanged.
				merged = merged.merge(struct);
			}
		}
		
		return merged;
	}

	/** Load and parse an EDI schema from an input path */
	public static EdiSchema loadSchema(String path, YamlReader yamlrdr, boolean generateKeys) {
		YamlReader.InputSource source = YamlReader$.MODULE$.findSchema(path);
		return yamlrdr.loadYaml(new InputStreamReader(source.input()), source.prefixPaths(), generateKeys);
	}

	public static EdiSchema loadSchema(String path, YamlReader yamlrdr) {
		return loadSchema(path, yamlrdr, false);
	}

	/** Load all defined schemas */
	protected java.util.List<EdiSchema> loadSchemas(boolean generateKeys, boolean mergeCodeSets) {
		java.util.List<EdiSchema> schemas = new ArrayList<EdiSchema>();
		java.util.List<String> paths = getSchemas();
		// Declared outside the loop so the error message can name the path that failed.
		String path = null;
		
		if (paths != null) {			
			YamlReader yamlrdr = new YamlReader();
			
			for (String spath : paths) {
				try {
					path = spath;		
					
					EdiSchema ediSchema = loadSchema(path, yamlrdr, generateKeys);
					
					if (mergeCodeSets) {
						String cspath;
						// Code sets are looked up beside the schema. An existing file uses its
						// parent directory. Otherwise the text before the last '/' is used, so
						// "x12/005010/850.esl" gives "x12/005010", and a path with no '/' gives
						// "".
						File file = new File(path);
						
						if (file.exists()) {
							cspath = file.getParent();
						} else {
							int idx = path.lastIndexOf('/');
							if (idx < 0) {
								cspath = "";
							} else {
								cspath = path.substring(0, idx);
							}
						}
						
						ediSchema = yamlrdr.addCodeSets(ediSchema, cspath, CURRENT_DIR_LIST);
					}
					
			        schemas.add(ediSchema);
				} catch (Exception exc) {
					// The first schema that fails aborts the whole load, and no partial list is
					// returned.
					throw new RuntimeException("Could not load schema " + path, exc);
				}
			}
		}
		
		return schemas;
	}
	
	/** Simplified form */
	protected java.util.List<EdiSchema> loadSchemas() {
		return loadSchemas(false, false);
	}
	
	/** Build the combined schema using standard methods */
	protected void buildCombinedSchema(java.util.List<Structure> acks, 
			EdiSchemaVersion version, boolean mergeCodeSets) {
		EdiSchema merged = null;
		java.util.List<EdiSchema> schemas;
		schemas = loadSchemas(false, mergeCodeSets);
		
		if (schemas.isEmpty()) {
			// Set version from default if no schemas loaded
			merged = new EdiSchema(version);
		} else {
			// Set version from loaded schema and check for version conflicts
			for (EdiSchema currSchema : schemas) {
				// Add structures to cache
				scala.collection.immutable.Map<String, Structure> map = currSchema.structures();
				java.util.Map<String, Structure> structures = WrapAsJava$.MODULE$.mapAsJavaMap(map);
				
				for (String ident : structures.keySet()) {
					EdiSchemaVersion ediVersion = currSchema.ediVersion();
					String spath = schemaPath(ediVersion.ediForm().text(), 
							ediVersion.version(), ident);
					// Preloaded structures are cached under the same path that getSchema builds,
					// so later lookups skip reading the file.
					loadedSchemas.put(spath, structures.get(ident));
				}

				// Merge schema components together to build combined schema
				if (merged == null) {
					merged = currSchema;
				} else if (!merged.ediVersion().equals(currSchema.ediVersion())) {
					throw new IllegalArgumentException("Configured schema version conflict (" +
							merged.ediVersion().version() + " vs. " +
							currSchema.ediVersion().version() + ")");
				} else {						
					merged = merged.merge(currSchema);
				}
			}
		}

		// Merge with acknowledgement structures
		merged = mergeAcks(acks, merged);

		// Store for later use
		combinedSchema = merged;	
	}
	
	/** Fetch EDI schema structure (reading schema file if required) */
	protected Structure getSchema(String edi, String version, String ident) {
		Structure struct;
		String path = schemaPath(edi, version, ident);
		
		// When two threads miss at the same time, each loads the file; the later put replaces the
		// earlier entry.
		struct = loadedSchemas.get(path);
		
		if (struct == null) {
			try {
				YamlReader yamlrdr = new YamlReader();
				EdiSchema ediSchema = loadSchema(path, yamlrdr);
				scala.collection.immutable.Map<String, Structure> map = ediSchema.structures();
				// Scala Map.apply throws NoSuchElementException when the file does not define
				// ident; this is rethrown below with the path.
				struct = map.apply(ident);						
				loadedSchemas.put(path, struct);
			} catch (Exception exc) {
				throw new RuntimeException("Could not load schema " + ident + " from path " +
				path, exc);
			}
		}
		
		return struct;
	}

	/* Load provider from registry.
	 */
	protected void loadB2BProvider() throws Exception {
		// Only do this if not injected
		if (b2bProvider == null) {
			synchronized (this) {
				try {
					b2bProvider = (B2BProvider) getRegistry().lookupObject(B2BProvider.class);
				} 
				catch (Exception ex) {
					// A missing provider class is reported below as no provider found
					if (!(ex instanceof ClassNotFoundException)) {
						throw new Exception("An error occurred while trying to read from registered B2B Provider", ex);
					}
				}
				
				if (b2bProvider == null) {
					throw new Exception("No B2B Provider found. Make sure Partner Manager Connector is set up.");
				}
				
				queryObjectFactory = b2bProvider.getFactoryResolver().getFactory(QueryObject.class);

				Factory<Transmission> transmissionFactory = b2bProvider.getFactoryResolver().getFactory(Transmission.class);
				transmissionSupport = new TransmissionSupport(this, transmissionFactory);
			}
		}
	}
    
	/* Get transmission support services */
	public TransmissionSupport getTransmissionSupport() {
		return transmissionSupport;
	}
}
