package mutator;

import canonicalizer.BFHeapCanonicalizer;
import canonicalizer.CanonicalizerConfig;

import com.thoughtworks.xstream.XStream;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import mutator.log.MOLogger;

import mutators.MutationOp;

import representations.FieldExtensions;

import utils.Types;

/**
 * Mutates objects in tuples of input/output objects separately, i.e., we have a 
 * tuple of input objects and a tuple of output objects (side effects objects may 
 * also be added to the output objects).
 * 
 * This class can individually mutate the receiver (the first output object) if
 * the object's type matches the parameter <code>classToMutate</code>, and the
 * result object (the last output object) when there is one more output object
 * than input objects. If the receiver's type does not match, then it will never
 * be mutated.
 * 
 * In order to perform the mutations, each object is mutated at a time. The rest of 
 * the objects are left intact during a single object mutation. This program supports 
 * <code>mutationIts</code> mutations of each object.
 * 
 * Currently, we support serialization of an object to a file for object of the same
 * type.
 */
public class MutateInOutObjects {	
	/**
	 * All input files are read from inputFolder and every output goes to outputFolder; neither
	 * folder is created here.
	 */
	public String inputFolder = "inputs";
	public String outputFolder = "outputs";
	public String inObjsFilePrefix = "in";
	public String outObjsFilePrefix = "out";
	public String mutObjsFilePrefix = "mut";
	public String mutationOpsFilePrefix = "mutations";
	public String filesSuffix = ".xml";
	
	public String classToMutate;
	public String canonicalizerCfg;
	public int mutationIts;
	
	public int inObjsNum;
	public int outObjsNum;
	private ObjectsTupleReader inObjsReader;
	private ObjectsTupleReader outObjsReader;
	
	private ObjectsTupleWriter inObjsWriter;
	private ObjectsTupleWriter outObjsWriter;
	
	private XStream xstream;
	private int failedMutations = 0;
	private int failedSerializations = 0;
	private int positiveMutations = 0;
	private int repeatedMutations = 0;
	private int swappedTuples = 0;
	private int positiveSwaps = 0;
	
	private int receiverIndex;
	private Integer resIndex;
	
	private String mutatedObjsFile;
	private String mutationsFile;
	private String mutatedResFile;
	
	/**
	 * mutations, mutatedReceivers and mutatedRes are parallel: entry i of each describes the i-th
	 * tuple written by the tuple writers.
	 */
	List<String> mutations = new LinkedList<String>();
	List<Object> mutatedReceivers = new LinkedList<Object>();
	List<Object> mutatedRes = new LinkedList<Object>();
	
	/*
	 * TODO: add options for performing mutations with positive objects without saving 
	 */
	ICanonicalStore positiveTuples = new CanonicalStringsListStore();
	ICanonicalStore mutatedTuples = new CanonicalStringsListStore();
	
	BFHeapCanonicalizer canonicalizer;
	IMutateClassFilter filter;
	List<Object> receivers = new LinkedList<Object>();
	List<Object> receiversList;
	boolean swapReceivers = false;

	public MutateInOutObjects(String classToMutate, String canonicalizerCfg, int nInObjs, 
			                  int nOutObjs, int mutationIts, boolean swapReceivers) {
		this.classToMutate = classToMutate;
		this.canonicalizerCfg = canonicalizerCfg;
		this.mutationIts = mutationIts;
		this.swapReceivers = swapReceivers;
		
		this.inObjsNum = nInObjs;
		this.outObjsNum = nOutObjs;
		xstream = new XStream();		

		// Only two shapes are accepted: outputs equal inputs, or one extra output holding the
		// method result.
		if( this.inObjsNum+1 == this.outObjsNum || this.inObjsNum == this.outObjsNum ) {
		  // TODO: check argumets
		} else {
			throw new Error(String.format("Wrong number of inputs (%s) and outputs (%s)",
					this.inObjsNum, this.outObjsNum));
		}
		
		receiverIndex = 0;
		resIndex = null;
		if( this.inObjsNum+1 == this.outObjsNum ) {
			resIndex = this.outObjsNum-1;
			MOLogger.info("Mutating results");
		}
		
		// With receiverIndex 0 these are "outputs/mut0.xml" and "outputs/mutations0.txt". With 2
		// inputs and 3 outputs resIndex is 2, giving "outputs/mut2.xml". That file is only written
		// when resIndex is non-null.
		mutatedObjsFile = outputFolder + "/" + this.mutObjsFilePrefix + this.receiverIndex + filesSuffix;
		mutationsFile = outputFolder + "/" + this.mutationOpsFilePrefix + this.receiverIndex + ".txt";
		mutatedResFile = outputFolder + "/" + this.mutObjsFilePrefix + this.resIndex + filesSuffix;
		
		// TODO: remove canonicalizer dependencies if possible (tuple)
		CanonicalizerConfig canConfig;
		try {
			canConfig = CanonicalizerConfig.fromFile(this.canonicalizerCfg);
		} catch ( IOException e ) {
			throw new Error("Cannot read mutator config file: " + this.canonicalizerCfg);
		}
		canonicalizer = new BFHeapCanonicalizer(canConfig);
		
		filter = new SingleClassFilter(classToMutate);
		
	}
	
	/**
	 * Canonicalizes an object.
	 * 
	 * @param obj
	 * @return The object's canonical string.
	 */
	private String canonicalizeObject(Object obj) {
		FieldExtensions extensions = new FieldExtensions();
		if (!canonicalizer.canonicalize(obj, extensions)) {
			throw new IllegalStateException(
					"Canonicalization failed for object: " + obj.toString());
		}
		return extensions.toString();
	}
	
	/**
	 * Fixed by the first tuple canonicalized. Every later tuple (positive, mutated or swapped)
	 * must have inObjsNum + outObjsNum objects.
	 */
	int tuplesSize = -1;
	private boolean firstFailedMutation = true;
	/**
	 * Canonicalizes a tuple of objects.
	 * 
	 * @param objs
	 * @return The tuple objects' canonical strings.
	 */
	private List<String> canonicalizeTuple(List<Object> objs) {
		if( tuplesSize == -1 ) {
			tuplesSize = objs.size();
		} else {
			if( objs.size() != tuplesSize ) {
				throw new IllegalStateException(String.format("A tuple has %d objects but should have %d", 
						objs.size(), tuplesSize));
			}
		}
		List<String> strTuple = new LinkedList<String>();
		for( Object obj : objs ) {
			strTuple.add(this.canonicalizeObject(obj));
		}
		return strTuple;
	}
	
	/**
	 * Save the positive canonicalized objects and set the receivers list
	 * if swapReceivers is true.
	 */
	private void savePositiveTuples() {
		inObjsReader = new ObjectsTupleReader(xstream, inputFolder, inObjsFilePrefix, filesSuffix, inObjsNum);
		outObjsReader = new ObjectsTupleReader(xstream, inputFolder, outObjsFilePrefix, filesSuffix, outObjsNum);
		
		// Each pass re-opens the input files from the start. End of data is detected from the
		// output reader returning null.
		while( true ) {
			
			List<Object> inObjs = inObjsReader.readTuple();
			List<Object> outObjs = outObjsReader.readTuple();
			
			if( outObjs == null ) {
				break;
			}
			
			checkInputOutputObjectsSize(inObjs, outObjs);
			
			List<Object> tuple = new LinkedList<Object>();
			tuple.addAll(inObjs);
			tuple.addAll(outObjs);
			List<String> strTuple = canonicalizeTuple(tuple);
			// Identical observed tuples collapse into one entry of the set.
			positiveTuples.add(strTuple);
			if( swapReceivers ) {
				// The first output object is the receiver
				receivers.add(outObjs.get(receiverIndex));
			}
		}
		
		inObjsReader.closeStreams();
		outObjsReader.closeStreams();
	}

	private void swapReceiverTuples() {
		inObjsReader = new ObjectsTupleReader(xstream, inputFolder, inObjsFilePrefix, filesSuffix, inObjsNum);
		outObjsReader = new ObjectsTupleReader(xstream, inputFolder, outObjsFilePrefix, filesSuffix, outObjsNum);
		Random r = new Random();
		// TODO: What if **all** tuples are already on the positive tuples?
		// TODO: Check if an exception should be thrown in that case
		while( true ) {
			List<Object> inObjs = null;
			List<Object> outObjs = null;
			// A read failure ends the pass instead of aborting the whole run.
			try {
			  inObjs = inObjsReader.readTuple();
			  outObjs = outObjsReader.readTuple();
			} catch (Exception e ) {
				MOLogger.info("Could not read input/output tuples of objects");
				break;
			}
			
			if( outObjs == null ) {
				break;
			}
			
			checkInputOutputObjectsSize(inObjs, outObjs);
			
			List<Object> swappedTuple = new LinkedList<Object>();
			swappedTuple.addAll(inObjs);
			// Picks a receiver seen in some positive tuple. receivers must be non-empty, since
			// Random.nextInt(0) throws.
			Object randomObj = receiversList.get(r.nextInt(receivers.size()));
			swappedTuple.add(randomObj);
			for( int i=1; i<outObjs.size(); i++ ) {
				swappedTuple.add(outObjs.get(i));
			}
			List<String> strTuple = canonicalizeTuple(swappedTuple);
			// A swap that reproduces an observed tuple is not a new behaviour, so it is skipped.
			if( positiveTuples.contains(strTuple) ) {
				positiveSwaps++;
				continue;
			} else {
				// The original tuple is written. The swapped-in receiver is stored at the same
				// index in mutatedReceivers.
				inObjsWriter.writeTuple(inObjs);
				outObjsWriter.writeTuple(outObjs);
				mutatedReceivers.add(randomObj);
				if( resIndex != null ) {
				  mutatedRes.add(outObjs.get(resIndex));
				}
	      mutations.add("Swapped receiver with random object");
	      swappedTuples++;
			}
		}
		
		inObjsReader.closeStreams();
		outObjsReader.closeStreams();
	}
	
	public void mutate() {
		
		// Must run first: every mutation and swap is checked against positiveTuples, and swapping
		// needs the receivers it collects.
		this.savePositiveTuples();
		
		// The writers stay open across all passes, so the tuples from every iteration and index
		// accumulate in one set of files.
		inObjsWriter = new ObjectsTupleWriter(xstream, outputFolder, inObjsFilePrefix, filesSuffix, inObjsNum);
		outObjsWriter = new ObjectsTupleWriter(xstream, outputFolder, outObjsFilePrefix, filesSuffix, outObjsNum);
		
		// CHECK: maybe should stop when all objects produced
		for( int k=1; k<=this.mutationIts; k++ ) {
		  // We mutate the receiver in each iteration
      mutateObjectAtIndex(this.filter, this.receiverIndex);
      if( this.resIndex != null ) {
        // We mutate the result in each iteration
        mutateObjectAtIndex(new NoClassFilter(), resIndex);
      }
		}
		
		if( this.swapReceivers ) {
			// TODO: should also handle swapping results
			receiversList = new ArrayList<Object>(receivers);
			this.swapReceiverTuples();
		}
		
		// Closed before the mutated objects are saved, so the tuple files are complete before the
		// parallel lists are checked.
		inObjsWriter.closeStreams();
		outObjsWriter.closeStreams();
		
		checkMutationObjectsSize();
		
		this.serialize(mutatedObjsFile, mutatedReceivers, xstream);
		if( this.resIndex != null ) {
		  this.serialize(mutatedResFile, mutatedRes, xstream);
		}
		this.serialize(mutationsFile, mutations);
		
		MOLogger.info("\nMutations generated: " + mutations.size() );
		MOLogger.info("Positive mutations: " + positiveMutations);
		MOLogger.info("Redundant mutations: " + repeatedMutations);
		MOLogger.info("Failed mutations: " + failedMutations);
		MOLogger.info("Failed serializations: " + failedSerializations);
		
		if( this.swapReceivers ) {
			MOLogger.info("Swapped tuples: " + swappedTuples);
			MOLogger.fine("Positive swaps: " + positiveSwaps);		
		}
		MOLogger.fine("---> Positive tuples: " + positiveTuples.size());
	}

	/**
	 * Mutates the output object at the given index in each input/output tuple
	 * accepted by the filter, and writes the tuples whose mutation is neither
	 * positive nor repeated.
	 * 
	 * @param filter
	 * @param mutateIndex
	 */
	private void mutateObjectAtIndex(IMutateClassFilter filter, int mutateIndex) {
		
		inObjsReader = new ObjectsTupleReader(xstream, inputFolder, inObjsFilePrefix, filesSuffix, inObjsNum);
		outObjsReader = new ObjectsTupleReader(xstream, inputFolder, outObjsFilePrefix, filesSuffix, outObjsNum);
		
		while( true ) {
			
			List<Object> inObjs = null;
			List<Object> outObjs = null;
			
			try {
			  inObjs = inObjsReader.readTuple();
			  outObjs = outObjsReader.readTuple();
			} catch (Exception e) {
				MOLogger.info("Could not read input/output tuples of objects");
				break;
			}
			
			if( outObjs == null ) {
				break;
			}
			
			// When mutateIndex = 0 we mutate the receiver, otherwise we mutate
			// the result
			Object posObj = outObjs.get(mutateIndex);
			// Null objects and objects rejected by the filter are skipped without touching any
			// counter.
			if( posObj != null && filter.mutateObject(posObj) ) {
				// Clone the object so that the original is left intact
				Object obj = null;
				try {
				  // The copy is mutated; outObjs keeps the original, which is what gets written to
				  // the output tuple files.
				  obj = cloneObject(posObj, xstream);
				} catch ( Exception e ) {
					MOLogger.info("Could not clone object of type: " + posObj.getClass());
					failedSerializations++;
					continue;
				} 
				FieldExtensions before = new FieldExtensions();
				FieldExtensions after = new FieldExtensions();
				MutationOp op;
				try {
				  // Fills before and after for logging. Any exception counts as a failed mutation,
				  // but only the first one is logged.
				  op = canonicalizer.mutate(obj, before, after);
				} catch ( Exception e ) {
					// TODO: find out why this is happening
					if( this.firstFailedMutation ) {
						MOLogger.info("Could not perform mutation (probably unsupported type)");
						this.firstFailedMutation = false;
					}
					failedMutations++;
					continue;
				}
				
				if( !op.isSuccessful() ) {
					MOLogger.fine("Failed mutation: ", op.toString());
					failedMutations++;
					continue;
				}
				
				List<Object> tuple = new LinkedList<Object>();
        // The receiver is replaced at position 0, right after the inputs; the other outputs keep
        // their order.
        if (mutateIndex == receiverIndex) {
					tuple.addAll(inObjs);
					tuple.add(obj);
					for( int i=1; i<outObjs.size(); i++ ) {
						tuple.add(outObjs.get(i));
					}
				} else {
					// Only checked when assertions are enabled with -ea.
					assert mutateIndex == (outObjs.size() - 1) : String.format(
							"Index of result (%s) is not equal to the size of output objects - 1 (%s)",
							mutateIndex, (outObjs.size() - 1));
					tuple.addAll(inObjs);
					for( int i=0; i<outObjs.size() - 1; i++ ) {
						tuple.add(outObjs.get(i));
					}
					// If the mutated object is a primitive we get the mutation (boxed) object
					if( Types.isPrimitive(obj.getClass()) ) {
					  tuple.add(op.getMutationTarget().getObject());
					} else {
						tuple.add(obj);
					}
				}

				// The canonicalized tuple holds the same value that is later stored in mutatedRes,
				// so duplicate checks match what is saved.
				List<String> strTuple = canonicalizeTuple(tuple);

				if (positiveTuples.contains(strTuple)) {
					positiveMutations++;
					continue;
				} else {
					// Set.add returns false for a tuple already produced, either in this pass or
					// an earlier one. The tuple stays recorded even if the trial write below
					// fails.
					if( !mutatedTuples.add(strTuple) ) {
						repeatedMutations++;
						continue;
					}
					
					MOLogger.fine("Mutation: ", op.toString());
					
					// Check when receiver can't be restored (final or private field of class without setter)
					if( mutateIndex == receiverIndex ) {
					  try {
					  	// Tries to serialize each receiver to see if it can be restored properly.
					    // Note, we should do it for each receiver and not for each tuple.
					  	// TODO: we can easily add a set of serialized strings.
					    try( ObjectOutputStream oos = xstream.createObjectOutputStream(new FileOutputStream("tmp/tmp.xml")) ) {
					      oos.writeObject(obj);
					    }
					  } catch ( Exception e ) {
						  MOLogger.fine("Could not write mutated receiver");
						  failedSerializations++;
						  continue;
						}
					  mutatedReceivers.add(obj);
					  if( resIndex != null ) {
					    mutatedRes.add(outObjs.get(resIndex));
					  }					  
					} else {
						//TODO: calculate idx
						if( !Types.isPrimitive(obj.getClass()) ) {
							// Serializes object if it's not a primitive
							try {
								try( ObjectOutputStream oos = xstream.createObjectOutputStream(new FileOutputStream("tmp/tmp.xml")) ) {
									oos.writeObject(obj);
								}
							} catch ( Exception e ) {
								MOLogger.fine("Could not write mutated result");
								failedSerializations++;
								continue;
							}
						}
					  // A mutated result is paired with the unmutated receiver of the same tuple.
					  mutatedReceivers.add(outObjs.get(receiverIndex));
					  // If mutated object is a primitive we store the mutation object
					  if( Types.isPrimitive(obj.getClass()) ) {
					    mutatedRes.add(op.getMutationTarget().getObject());
					  } else {
					    mutatedRes.add(obj);
					  }
					}
					
					// Written after all continue paths, so every written tuple has exactly one
					// entry in each parallel list.
					inObjsWriter.writeTuple(inObjs);
					outObjsWriter.writeTuple(outObjs);
					
					String mutation = op.toString();
				  mutations.add(mutation);
				  MOLogger.finest("Before mutation: ", before.toString());
				  MOLogger.finest("Mutation operation: ", mutation, "\n");
				  MOLogger.finest("After mutation: ", after.toString());
				  MOLogger.finest("---------------");
				}
			} 
		}
		
		inObjsReader.closeStreams();
		outObjsReader.closeStreams();
	}
	
	public static void main(String[] args) throws IOException {
		/*
		 * TODO: Use a (default) configuration file for parameters
		 */
		if( !(args.length == 5 || args.length == 6) ) {
      System.out.println("Wrong number of parameters: " + args.length);
      System.exit(1);
    }
    boolean swapReceivers = false;
    if( args.length == 6 ) {
    	if( args[5].equals("swapReceivers") ) {
    		swapReceivers = true;
    	} else {
    		throw new Error("Argument 6 should be swapReceivers or absent, but is: " + args[5]);
    	}
    }
		String classToMutate = args[0];
    String canonicalizerCfg = args[1];
		int nInObjs = Integer.parseInt(args[2]);
    int nOutObjs = Integer.parseInt(args[3]);
    int mutationIts = Integer.parseInt(args[4]);
		MutateInOutObjects mutator = new MutateInOutObjects(classToMutate, canonicalizerCfg, nInObjs, nOutObjs,mutationIts, swapReceivers);
		mutator.mutate();
	}
	
	/**
	 * Serializes a list of mutations to a file (mutFile). 
	 * 
	 * @param mutFile
	 * @param mutations
	 */
	private void serialize(String mutFile, List<String> mutations) {
		
		try(
				PrintWriter out = new PrintWriter(mutFile)) {
			for( String mut : mutations) {
				out.println(mut);
			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Cannot write mutations to file: " + mutFile);
		}
	}
	
	/**
	 * Deep clones an object by converting it to XML and back.
	 * 
	 * @param o
	 * @param xstream
	 * @return The cloned object.
	 */
	private Object cloneObject(Object o, XStream xstream) {
		// An XStream round trip gives a deep copy. Types XStream cannot convert throw here, and
		// the caller counts them.
		String xml = xstream.toXML(o);
		return xstream.fromXML(xml);
	}

	/**
	 * TODO: solve unbinding of checks from different histories
	 */
	private void checkMutationObjectsSize() {
	  // Every written tuple needs exactly one mutated receiver, and one mutated result when
	  // results exist.
	  if( mutatedReceivers.size() != mutations.size() ) {
		  throw new Error(String.format("Number of mutated objects must match.\n Mutated objects: %s, mutations: %s",
				  mutatedReceivers.size(), mutations.size()));
	  }
	  
	  if( resIndex != null && ( mutatedRes.size() !=  mutations.size() || mutatedReceivers.size() !=  mutatedRes.size() )) {
		  throw new Error(String.format("Number of mutated objects must match.\nMutated objects: %s, mutated results: %s, mutations: %s",
				  mutatedReceivers.size(), mutatedRes.size(), mutations.size()));
	  }
	}
		
	/**
	 * Checks that the input and the output objects size are correct.
	 * 
	 * @param inObjs
	 * @param outObjs
	 * @throws Error
	 */
  private void checkInputOutputObjectsSize(List<Object> inObjs, List<Object> outObjs) throws Error {
		if( this.inObjsNum != inObjs.size() ) {
			throw new Error(String.format("Expected input objects number (%s) and real number (%s) mismatch", 
					this.inObjsNum, inObjs.size()));
		}
		if( this.outObjsNum != outObjs.size() ) {
			throw new Error(String.format("Expected output objects number (%s) and real number (%s) mismatch", 
					this.outObjsNum, outObjs.size()));
		}
	}
	
  /**
   * Outputs a list of objects to a file in XML format.
   * 
   * @param file
   * @param objs
   * @param xstream
   */
	public void serialize(String file, List<Object> objs, XStream xstream) {
		try {
		  // Objects are written in list order, so the object at position i matches line i of the
		  // mutations file.
		  ObjectOutputStream oos = xstream.createObjectOutputStream(new FileOutputStream(file));
		  boolean first = true;
		  boolean outputMsg = true;
		  Class<?> cls = null;
		  for( Object o : objs ) {
		  	oos.writeObject(o);
		  	// The reference class comes from the first non-null object. Exact class equality is
		  	// used, so subclasses also trigger the warning.
		  	if( o != null && first ) {
		  		cls = o.getClass();
		  		first = false;
		  	}
		  	// The type mismatch warning is printed only once
		  	if( outputMsg ) {
		  		if( o != null ) {
		  			if( cls.equals(o.getClass()) ) {
		  				// all classes match
		  			} else {
		  				MOLogger.info("\n> Warning: Mutated object should have type ", cls.getCanonicalName(), 
		  						" but is: ", o.getClass().getCanonicalName(), ". Return type of method must be Object.");
		  				outputMsg = false;
		  			}
		  		} else {
		  			// Null mutated object and skip checking
		  			// TODO: choose any object here from the original
		  		}
		  	}
		  }
		  oos.close();
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Cannot serialize to file: " + file);
		} catch (IOException e) {
			throw new RuntimeException("Cannot serialize to file: " + file);
		} 
	}
}
