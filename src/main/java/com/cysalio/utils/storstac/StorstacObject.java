/*
 * Parses reply text into a tree of nodes: string leaves, hashes keyed by field name, and lists.
 * The string constructor unescapes the text, strips the <Gx> tags, splits on ';' and passes the
 * token list to parse. parse chooses parse_object, parse_list or a key:0=value leaf based on the
 * first token. Child nodes are built by the list constructor, which consumes tokens from the
 * shared list and leaves the rest in _command_list for the parent to continue from. toString
 * renders the tree with growing indentation.
 */
package com.cysalio.utils.storstac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class StorstacObject {
	
	private static Logger log = Logger.getLogger(StorstacObject.class.getName());

	public static final int OT_UNINITIALIZED = 0;
	public static final int OT_STRING = 1;
	public static final int OT_LIST = 5;
	public static final int OT_HASH = 10;
	/**
	 * toString treats any type from OT_HASH upward as a hash, so OT_RESPONSE (11) prints like
	 * OT_HASH (10).
	 */
	public static final int OT_RESPONSE = 11;

	public String name;
	public int value_type;
	public String string_data;
	public HashMap<String, StorstacObject> hash_data;
	public ArrayList<StorstacObject> array_data;
	/**
	 * Set by the parent before each child is rendered; toString raises it temporarily and restores
	 * it afterwards.
	 */
	public int indent_level = 0;

	/**
	 * Tokens left over after this node was parsed. The string constructor requires this list to be
	 * empty.
	 */
	private ArrayList<String> _command_list;

	public StorstacObject() {
		value_type = OT_UNINITIALIZED;
		name = null;
	}

	public StorstacObject(String s) throws StorstacException {
		value_type = OT_HASH;
		hash_data = new HashMap<String, StorstacObject>();
		name = "STORSTAC_REPLY";
		
		s = StorstacObject.decode_string(s);

		s = s.replace("<Gx>", "");
		s = s.replace("</Gx>", "");
		s = s.replace(";$", "");
		
		// String.split drops trailing empty strings, so the final ';' before the closing tag
		// leaves no empty token.
		String[] t = s.split(";");

		ArrayList<String> commandlist = new ArrayList<String>(
				Arrays.asList(t));

		_command_list = parse(commandlist);

		// Leftover tokens mean extra top-level items or a stray end marker. An unclosed object
		// instead empties the list and returns early, so this check does not report it.
		if (!_command_list.isEmpty()) {
			throw new StorstacException("Error: did not consume all input: "
					+ _command_list.toString());
		}
	}

	/**
	 * Parses one node from the front of the caller's list. parse removes tokens with remove(0) on
	 * that same list, so the parent sees what was consumed.
	 */
	public StorstacObject(ArrayList<String> commandlist) {
		value_type = OT_UNINITIALIZED;
		_command_list = parse(commandlist);
	}

	public StorstacObject(String name, String value) {
		this.name = name;
		this.string_data = value;
		this.value_type = OT_STRING;
	}

	public StorstacObject(String name, HashMap<String, StorstacObject> value) {
		this.name = name;
		this.hash_data = value;
		this.value_type = OT_HASH;
	}

	public StorstacObject(String name, ArrayList<StorstacObject> value) {
		this.name = name;
		this.array_data = value;
		this.value_type = OT_LIST;
	}

	/**
	 * Reverses encode_string: \, becomes ':', \+ becomes ';', \- becomes '=', \S becomes a space,
	 * \t a tab, \n a newline, and a doubled backslash becomes one.
	 */
	public static String decode_string(String line) {
		line = line.replace("\\\\", "\\");
		line = line.replace("\\,", ":");
		line = line.replace("\\+", ";");
		line = line.replace("\\-", "=");
		line = line.replace("\\S", " ");
		line = line.replace("\\t", "\t");
		line = line.replace("\\n", "\n");

		return line;
	}

	/**
	 * Backslashes are doubled first, so the escapes added by the later steps are not doubled
	 * again. For example, "a=b c" becomes a\-b\Sc.
	 */
	public static String encode_string(String line) {
		line = line.replace("\\", "\\\\");
		line = line.replace(":", "\\,");
		line = line.replace(";", "\\+");
		line = line.replace("=", "\\-");
		line = line.replace(" ", "\\S");
		line = line.replace("\t", "\\t");
		line = line.replace("\n", "\\n");

		return line;
	}

	/**
	 * Runs after the start marker has been removed. It builds one child per field until
	 * __object:0=end and stores children by name, so a repeated field keeps only its last value.
	 * The node takes its name from __objectType, which is how a reply gets the name CommandReply.
	 * Without __objectType it keeps a name it already has, or else uses "Object".
	 */
	private ArrayList<String> parse_object(ArrayList<String> command_list) {
		value_type = OT_HASH;
		hash_data = new HashMap<String, StorstacObject>();

		if (command_list.isEmpty()) {
			// Error
			return command_list;
		}

		// Every child consumes at least one token, so this loop always moves forward.
		while (!command_list.get(0).equals("__object:0=end")) {
			StorstacObject o = new StorstacObject(command_list);
			command_list = o._command_list;

			hash_data.put(o.name, o);

			if (command_list.isEmpty()) {
				// Error
				return command_list;
			}
		}

		if (hash_data.containsKey("__objectType")) {
			name = hash_data.get("__objectType").string_data;
		} else if (name == null) {
			name = "Object";
		}

		// Drops the end marker so the parent resumes right after this object.
		String line = command_list.remove(0); // should be "__object:0=end"

		return command_list;
	}

	/**
	 * Same scheme as parse_object, but children are kept in reply order until __list:0=end, and
	 * the node is always named "List".
	 */
	private ArrayList<String> parse_list(ArrayList<String> command_list) {
		value_type = OT_LIST;
		name = "List";
		array_data = new ArrayList<StorstacObject>();

		if (command_list.isEmpty()) {
			// Error
			return command_list;
		}

		while (!command_list.get(0).equals("__list:0=end")) {
			StorstacObject o = new StorstacObject(command_list);
			command_list = o._command_list;

			array_data.add(o);

			if (command_list.isEmpty()) {
				// Error
				return command_list;
			}
		}

		String line = command_list.remove(0); // should be "__list:0=end"

		return command_list;
	}

	/**
	 * Removes one token and chooses the node kind: object start, list start, or a leaf split on
	 * ':0='. For example, " State:0=Healthy" trims to name State and value Healthy.
	 * "cmdUserDispMsg:0=" splits into a single part and gets an empty string.
	 */
	private ArrayList<String> parse(ArrayList<String> command_list) {

		if (command_list.isEmpty()) {
			// Error
			return command_list;
		}

		String line = command_list.remove(0);

		if (line.equals("__object:0=start")) {
			command_list = parse_object(command_list);
		} else if (line.equals("__list:0=start")) {
			command_list = parse_list(command_list);
		} else {
			String[] ary = line.split(":0=");
			name = ary[0].trim();

			if (ary.length < 2) {
				// Empty value
				string_data = "";
			} else {
				string_data = ary[1].trim();
			}

			value_type = OT_STRING;
		}

		return command_list;
	}

	/**
	 * Returns indent_level spaces.
	 */
	private String indent() {
		String s = "";
		for (int i = indent_level; i > 0; i--)
			s += " ";

		return s;
	}

	/**
	 * Hash children print in HashMap key order, not reply order. With a header at level L,
	 * children are set to L+10 and the closing bracket is at L+5; the level returns to L at the
	 * end. OT_UNINITIALIZED nodes print as an empty string.
	 */
	@Override
	public String toString() {
		String s = "";

		if (value_type == OT_STRING) {
			return indent() + name + ":" + string_data;
		} else if (value_type >= OT_HASH) {
			s = indent() + name + ": {\n";
			indent_level += 5;

			for (String key : hash_data.keySet()) {
				StorstacObject o = hash_data.get(key);
				o.indent_level = indent_level + 5;
				s += o.toString() + "\n";
			}

			s += indent() + "}";
			indent_level -= 5;
		} else if (value_type == OT_LIST) {
			s = indent() + name + ": [\n";
			indent_level += 5;

			for (StorstacObject o : array_data) {
				o.indent_level = indent_level + 5;
				s += o.toString() + "\n";
			}

			s += indent() + "]";
			indent_level -= 5;
		}

		return s;
	}

	/**
	 * Parses a sample disk-listing reply (a list of Disk objects inside a CommandReply) and logs
	 * the rendered tree.
	 */
	public static void main(String[] args) {
		String s = "<Gx>__object:0=start;__objectType:0=CommandReply;cmdStatus:0=SUCCESS;cmdUserDispMsg:0=; __MsgID:0=\\B; StorControlVersion:0=2.3.0;__list:0=start;__object:0=start;__objectType:0=Disk; Name:0=WD-WCAVY2468307; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=5; Serial#:0=WD-WCAVY2468307; Model:0=WDCWD2002FYPS-0; Firmware:0=5G05; MgmtVolume:0=NO;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WCAVY2776484; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=9; Serial#:0=WD-WCAVY2776484; Model:0=WDCWD2002FYPS-0; Firmware:0=5G05; MgmtVolume:0=NO;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WCAVY6431519; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=10; Serial#:0=WD-WCAVY6431519; Model:0=WDCWD2002FYPS-0; Firmware:0=1G01; MgmtVolume:0=YES;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WCAVY6435275; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=11; Serial#:0=WD-WCAVY6435275; Model:0=WDCWD2002FYPS-0; Firmware:0=1G01; MgmtVolume:0=NO;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WCAVY6435389; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=4; Serial#:0=WD-WCAVY6435389; Model:0=WDCWD2002FYPS-0; Firmware:0=1G01; MgmtVolume:0=YES;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WCAVY6435553; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=8; Serial#:0=WD-WCAVY6435553; Model:0=WDCWD2002FYPS-0; Firmware:0=1G01; MgmtVolume:0=YES;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WCAVY6740741; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=7; Serial#:0=WD-WCAVY6740741; Model:0=WDCWD2002FYPS-0; Firmware:0=1G01; MgmtVolume:0=NO;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WCAVY6742714; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=3; Serial#:0=WD-WCAVY6742714; Model:0=WDCWD2002FYPS-0; Firmware:0=1G01; MgmtVolume:0=NO;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WCAVY6752095; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=12; Serial#:0=WD-WCAVY6752095; Model:0=WDCWD2002FYPS-0; Firmware:0=1G01; MgmtVolume:0=YES;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WMAY02546557; State:0=Degraded; Alerts:0=1/MINOR; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=1; Serial#:0=WD-WMAY02546557; Model:0=WDCWD2003FYYS-0; Firmware:0=1D02; MgmtVolume:0=NO;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WMAY02582594; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=6; Serial#:0=WD-WMAY02582594; Model:0=WDCWD2003FYYS-0; Firmware:0=1D02; MgmtVolume:0=NO;__object:0=end;__object:0=start;__objectType:0=Disk; Name:0=WD-WMAY04754847; State:0=Healthy; Alerts:0=0; Locate:0=NO; Capacity:0=1952441344; Enclosure:0=e50030480018370ff; PoolName:0=SATA; Position:0=2; Serial#:0=WD-WMAY04754847; Model:0=WDCWD2003FYYS-0; Firmware:0=1D02; MgmtVolume:0=NO;__object:0=end;__list:0=end;__object:0=end;</Gx>";
		try {
			StorstacObject o = new StorstacObject(s);
			
			log.debug(o.toString());
		} catch (StorstacException e) {
			log.error("", e);
		}
	}
}
