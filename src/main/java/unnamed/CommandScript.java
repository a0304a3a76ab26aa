/*
 * Loads a binary table of event scripts into static groups and runs them against a GameCanvas.
 * Each script pairs a list of conditions with a list of actions. readTable decodes opcodes and
 * their typed arguments using the argTypes and actionArgTypes tables. runGroup evaluates the
 * scripts of one group and runs a script's actions only when checkConditions passes. The static
 * groups array is shared by load, appendGroup, runGroup and clear, so runGroup does nothing until
 * load or appendGroup has filled it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class CommandScript {

	/**
	 * Canvas that every condition and action of this script is dispatched to; a loaded table
	 * passes the same canvas to each script.
	 */
	private GameCanvas handler;
	
	/**
	 * conditionOps, conditionModes and conditionArgs are parallel arrays of one length: entry j is
	 * an opcode, its mode as used by checkConditions, and its decoded arguments.
	 */
	private byte[] conditionOps;
	private byte[] conditionModes;
	/**
	 * Each Vector holds boxed Byte, Short, Integer, Long, Boolean, Character or String values in
	 * the order given by the op's row in argTypes, and the dispatch code casts them back by
	 * position.
	 */
	private Vector[] conditionArgs;
	private byte[] actionOps;
	private Vector[] actionArgs;
	
	/**
	 * Outer index is the group id passed to runGroup; inner arrays hold that group's scripts in
	 * file order, which also decides the run order.
	 */
	private static CommandScript[][] groups;
	
	/**
	 * Row n lists the argument types of condition op n, so the stream must hold exactly these
	 * values, in this order, after the op and mode bytes; an op at or past the row count makes
	 * readTable throw.
	 */
	private static byte argTypes[][] = {		
		{CS_Type.BYTE, CS_Type.BYTE},	//0	
		{CS_Type.BYTE},					//1		
		{CS_Type.STRING},				//2		
		{CS_Type.BYTE, CS_Type.BYTE},	//3		
		{CS_Type.BYTE},					//4		
		{CS_Type.BYTE, CS_Type.BYTE},	//5		
		{CS_Type.BYTE},					//6		
		{CS_Type.BYTE, CS_Type.BYTE},	//7		
		{CS_Type.BYTE, CS_Type.BYTE},	//8		
		{CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.SHORT},	//9		
		{CS_Type.BYTE, CS_Type.BYTE},	//10		
		{CS_Type.BYTE, CS_Type.BYTE},	//11		
		{CS_Type.BYTE},					//12		
		{CS_Type.BYTE, CS_Type.BYTE},	//13		
		{CS_Type.BYTE, CS_Type.BYTE},	//14		
		{CS_Type.BYTE},					//15	
		{CS_Type.STRING, CS_Type.BYTE},	//16		
		{CS_Type.BYTE, CS_Type.BYTE},	//17			
		{},								//18		
		{CS_Type.BYTE, CS_Type.BYTE},	//19		
	};
	
	/**
	 * Row n lists the argument types of action op n; an empty row means the op byte is followed
	 * directly by the next action.
	 */
	private static byte actionArgTypes[][] = {		
		{CS_Type.STRING}, 				//0
		{CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE},			//1
		{CS_Type.STRING, CS_Type.SHORT, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BOOLEAN, CS_Type.BYTE},				//2
		{CS_Type.BYTE, CS_Type.STRING, CS_Type.BYTE},							//3
		{},				//4
		{CS_Type.BYTE, CS_Type.BYTE},			//5
		{},			//6
		{CS_Type.BYTE, CS_Type.BYTE},			//7
		{CS_Type.STRING, CS_Type.BYTE},				//8
		{CS_Type.BYTE},				//9
		{CS_Type.BYTE},			//10
		{},				//11
		{},				//12
		{CS_Type.BOOLEAN},			//13
		{CS_Type.LONG}, 				//14		
		{CS_Type.BYTE, CS_Type.BYTE},			//15
		{CS_Type.BYTE, CS_Type.BYTE},			//16
		{CS_Type.BYTE, CS_Type.BOOLEAN, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE},			//17
		{CS_Type.BYTE},			//18
		{CS_Type.BYTE, CS_Type.BYTE},			//19
		{CS_Type.SHORT},			//20
		{CS_Type.BYTE, CS_Type.BYTE},			//21
		{CS_Type.INT},			//22
		{CS_Type.BYTE, CS_Type.BOOLEAN, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE},			//23
		{CS_Type.STRING},			//24
		{CS_Type.STRING, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BOOLEAN, CS_Type.BYTE},			//25
		{CS_Type.BYTE, CS_Type.STRING},			//26
		{CS_Type.BYTE, CS_Type.BYTE},			//27
		{CS_Type.BYTE},			//28
		{CS_Type.BYTE},			//29	
		{CS_Type.BYTE, CS_Type.BYTE, CS_Type.STRING, CS_Type.STRING},			//30
		{CS_Type.SHORT, CS_Type.BYTE, CS_Type.BYTE},			//31
		{},			//32
		{CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE},			//33
		{CS_Type.BYTE, CS_Type.BYTE},			//34
		{CS_Type.BYTE, CS_Type.BYTE},			//35
		{},			//36
		{CS_Type.STRING},			//37	
		{38},			//38
		{CS_Type.BYTE, CS_Type.BYTE},			//39	
		{CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE},			//40
		{CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE, CS_Type.BYTE},			//41
		{}			//42	
		
	};
	
	/**
	 * Stores the given arrays by reference, so later changes by the caller show up in this script;
	 * the three condition arrays must share one length, as must the two action arrays.
	 */
	public CommandScript(byte[] conditionOps,byte[] conditionModes,Vector[] conditionArgs,byte[] actionOps,Vector[] actionArgs,GameCanvas canvas) {
		this.handler = canvas;
		this.conditionOps = conditionOps;
		this.conditionModes = conditionModes;
		this.conditionArgs = conditionArgs;
		this.actionOps = actionOps;
		this.actionArgs = actionArgs;
	}
	
	/**
	 * Used only by readTable, which fills the op and argument arrays right after construction.
	 */
	private CommandScript(GameCanvas canvas){
		this.handler = canvas;
	}
	

	/**
	 * Any exception, including a missing resource or a malformed table, is printed and swallowed,
	 * so callers get no signal of failure beyond groups staying null or partly filled.
	 */
	public static void load(String resName,GameCanvas handler) {
		DataInputStream is = null;
		try {				
			// resName.getClass() is String.class, so a name without a leading slash resolves
			// relative to the java/lang package; if the resource is absent, the stream wraps null
			// and the first read throws.
			is= new DataInputStream(resName.getClass().getResourceAsStream(resName));
			CommandScript.readTable(is, handler);				
			is.close();
		} 
		catch( Exception e ) {
			e.printStackTrace();
		}
		 	
	}
	
	/**
	 * Reads a row count, then for each row a script count, then for each script its conditions and
	 * actions; groups is replaced before any script is read, so a read error leaves it partly
	 * filled.
	 */
	private static void readTable(DataInputStream dis,GameCanvas handler) throws IOException{
		// Counts are signed bytes, so at most 127 rows, scripts, conditions or actions; a negative
		// count makes the array allocation throw.
		byte rows = dis.readByte();
		byte cols;
		groups = new CommandScript[rows][];
		for ( int i = 0 ; i < rows ; i++ ) {				
			cols = dis.readByte();    
			groups[i] = new CommandScript[cols];
            for ( int k = 0 ; k < cols ; k++ ) {            	
                groups[i][k] = new CommandScript(handler);
                CommandScript thiz = groups[i][k];
               
    			// The condition count for this script; for example the bytes 1, 3, 0, 5, 7 give
    			// one condition with op 3, mode 0 and the byte arguments 5 and 7.
    			byte argTypesId = dis.readByte();
    			thiz.conditionOps = new byte[argTypesId];    			
    			thiz.conditionModes = new byte[argTypesId];
    			thiz.conditionArgs = new Vector[argTypesId];
    			for(int j = 0; j < argTypesId; j++){
    				thiz.conditionArgs[j] = new Vector();
    				thiz.conditionOps[j] = dis.readByte();
    				thiz.conditionModes[j] = dis.readByte();
    				// The op byte indexes argTypes directly, so the file's opcodes must match this
    				// table's row numbers.
    				byte argsCount = (byte) argTypes[thiz.conditionOps[j]].length;

    				for(int f = 0; f < argsCount; f++){
    					// A type code with no case reads nothing, which would misalign every later
    					// read of the stream.
    					switch(argTypes[thiz.conditionOps[j]][f]){
    						case CS_Type.BYTE:
    							thiz.conditionArgs[j].addElement(new Byte(dis.readByte()));
    							break;
    						case CS_Type.INT:
    							thiz.conditionArgs[j].addElement(new Integer(dis.readInt()));
    							break;
    						case CS_Type.BOOLEAN:
    							thiz.conditionArgs[j].addElement(new Boolean(dis.readBoolean()));
    							break;
    						case CS_Type.CHAR:
    							thiz.conditionArgs[j].addElement(new Character(dis.readChar()));
    							break;
    						case CS_Type.SHORT:
    							thiz.conditionArgs[j].addElement(new Short(dis.readShort()));
    							break;
    						case CS_Type.LONG:
    							thiz.conditionArgs[j].addElement(new Long(dis.readLong()));
    							break;
    						case CS_Type.STRING:
    							thiz.conditionArgs[j].addElement(dis.readUTF());
    							break;    							
    					}
    				}
    			}
    			
    			// Second half of the record: the action count, then each action's op byte followed
    			// by its arguments; actions carry no mode byte.
    			argTypesId = dis.readByte();
    			thiz.actionOps = new byte[argTypesId];
    			thiz.actionArgs = new Vector[argTypesId];
    			for(int j = 0; j < argTypesId; j++){
    				thiz.actionArgs[j] = new Vector();
    				thiz.actionOps[j] = dis.readByte();				
    				// actionArgTypes is indexed by the action op just as argTypes is by the
    				// condition op.
    				byte argsCount = (byte) actionArgTypes[thiz.actionOps[j]].length;
    				for(int f = 0; f < argsCount; f++){
    					switch(actionArgTypes[thiz.actionOps[j]][f]){
    						case CS_Type.BYTE:
    							thiz.actionArgs[j].addElement(new Byte(dis.readByte()));
    							break;
    						case CS_Type.INT:
    							thiz.actionArgs[j].addElement(new Integer(dis.readInt()));
    							break;
    						case CS_Type.BOOLEAN:
    							thiz.actionArgs[j].addElement(new Boolean(dis.readBoolean()));
    							break;
    						case CS_Type.CHAR:
    							thiz.actionArgs[j].addElement(new Character(dis.readChar()));
    							break;
    						case CS_Type.SHORT:
    							thiz.actionArgs[j].addElement(new Short(dis.readShort()));
    							break;
    						case CS_Type.LONG:
    							thiz.actionArgs[j].addElement(new Long(dis.readLong()));
    							break;
    						case CS_Type.STRING:
    							thiz.actionArgs[j].addElement(dis.readUTF());
    							break;    							    							
    					}
    				}
    			}      			            		
            }
		}			
	}	
	
	/**
	 * After this, runGroup returns at once until load or appendGroup fills groups again.
	 */
	public static void clear() {
		groups = null;
	}
	
	
	/**
	 * id must be within 0 to groups.length - 1, or the lookup throws; a null slot, such as slots 0
	 * and 1 after appendGroup creates the array, is skipped.
	 */
	public static void runGroup( byte id ) {
		if (groups == null) return;
		if (groups[id] == null) return;
		int length = groups[id].length;
		// Group 0 runs every script whose conditions pass; for example, with three scripts whose
		// second and third pass, both of those fire.
		if ( id == 0 ) {
			for ( int i = 0 ; i < groups[id].length ; i++ ){
				groups[id][i].runIfReady();				
			}
		}
		else {
			// Other groups stop at the first script that fires, so earlier scripts take priority;
			// in the same example only the second script would fire.
			for ( int i = 0 ; i < length ; i++ ) {
				if (groups[id][i].runIfReady()) break;				
			}
		}
	}
		
	/**
	 * Returns true only when the actions ran; runGroup relies on this to stop non-zero groups.
	 */
	private boolean runIfReady()
	{
		if (checkConditions(conditionOps,conditionModes,conditionArgs,handler)) {
			performActions(actionOps,actionArgs,handler);
			return true;
		}
		
		return false;
	}
	
	
	// Always appends to group slot 2; groupSetId is not used.
	static void appendGroup( CommandScript[] group , byte groupSetId ) {
		// Creates a three-slot array with only slot 2 filled; slots 0 and 1 stay null until load
		// replaces the whole array.
		if( groups == null ) {
			groups = new CommandScript[3][];
			groups[2] = group;
			return;
		}
		if( groups[2] == null ) {
			groups[2] = group;
			return;
		}
		// Concatenates with the old scripts first: two existing scripts plus three new ones give a
		// five-entry slot 2 in that order.
		int newLength = group.length;
		int oldLength = groups[2].length;
		CommandScript[] temp = new CommandScript[ newLength + oldLength ];
		System.arraycopy( groups[2] , 0 , temp , 0 , oldLength );
		System.arraycopy( group , 0 , temp , oldLength , newLength );
		groups[2] = temp;
	}	
	
	// Mode 0: condition must hold, mode 1: condition must not hold, mode 2: part of an OR group.
	private static boolean checkConditions(byte[] ops, byte modes[], Vector[] args, GameCanvas handler)
	{
		// The value of result carries over between iterations: an op with no case below, such as
		// 17 to 19, reuses the previous condition's value, or false for the first condition.
		boolean result = false;
		boolean innerOrExists = false;
		boolean innerOrResult = false;
		// Any exception, such as a wrong argument type or a mode array shorter than ops, ends the
		// loop, and the checks after the catch decide the result as if the remaining conditions
		// were absent.
		try{
			int condCount = ops.length;				
			for (int i = 0; i < condCount; i++) {
				switch (ops[i]) {	
					case 0:	
						result = handler.isLeaderAt(((Byte)args[i].elementAt(0)).byteValue(),((Byte)args[i].elementAt(1)).byteValue());
						break;	
					case 1:	
						result = handler.isTalkTarget(((Byte)args[i].elementAt(0)).byteValue());
						break;	
					case 2:	
						result = GameCanvas.askConfirm(((String)args[i].elementAt(0)));
						break;	
					case 3:	
						result = handler.isFlagSet(((Byte)args[i].elementAt(0)).byteValue(),((Byte)args[i].elementAt(1)).byteValue());
						break;	
					case 4:	
						result = handler.isInParty(((Byte)args[i].elementAt(0)).byteValue());
						break;	
					case 5:	
						result = GameCanvas.isRoleHpAtMost(((Byte)args[i].elementAt(0)).byteValue(),((Byte)args[i].elementAt(1)).byteValue());
						break;	
					case 6:	
						result = handler.isCountZero(((Byte)args[i].elementAt(0)).byteValue());
						break;	
					case 7:	
						result = GameCanvas.isRoleFacing(((Byte)args[i].elementAt(0)).byteValue(),((Byte)args[i].elementAt(1)).byteValue());
						break;	
					case 8:	
						result = handler.isFlagBelow(((Byte)args[i].elementAt(0)).byteValue(),((Byte)args[i].elementAt(1)).byteValue());
						break;	
					case 9:	
						// The fourth argument is stored as a byte and widened to short for the
						// call.
						result = handler.collectInFront(((Byte)args[i].elementAt(0)).byteValue(),
								((Byte)args[i].elementAt(1)).byteValue(),
								((Byte)args[i].elementAt(2)).byteValue(),
								(short) ((Byte)args[i].elementAt(3)).byteValue(),
								((Short)args[i].elementAt(4)).shortValue());
								break;	
					case 10:	
						result = handler.tryEnterPosition(((Byte)args[i].elementAt(0)).byteValue(),((Byte)args[i].elementAt(1)).byteValue());
						break;	
					case 11:		
						result = handler.hasCounterAtLeast(((Byte)args[i].elementAt(0)).byteValue(),((Byte)args[i].elementAt(1)).byteValue());
						break;	
					case 12:	
						result = handler.tryAssignTarget(((Byte)args[i].elementAt(0)).byteValue());
						break;	
					case 13:	
						result = handler.levelAtLeast(((Byte)args[i].elementAt(0)).byteValue(),((Byte)args[i].elementAt(1)).byteValue());
						break;	
					case 14:	
						// Op 14 reads its two bytes but always yields false.
						byte itemType =  ((Byte)args[i].elementAt(0)).byteValue();
						byte recordID = ((Byte)args[i].elementAt(1)).byteValue();	
						result = false;
						break;	
					case 15:	
						result = handler.partySizeAtLeast(((Byte)args[i].elementAt(0)).byteValue());
						break;	
					case 16:	
						// Op 16 reads its name and status but always yields true.
						String quetName = (String)args[i].elementAt(0);
						byte questStatus = ((Byte)args[i].elementAt(1)).byteValue();
						result = true;
						break;	
							
				}								
				// A mode 0 or mode 1 condition also closes any open OR group: the group must have
				// produced at least one true, or the whole check fails. For example, modes 2, 2, 0
				// with results false, true, true pass, while results false, false, true fail.
				if (modes[i] == 0) {
					if (result==false) {
						return false;
					}
					else {
						if (innerOrExists) { 
							if (innerOrResult) {
								innerOrExists = false;
								innerOrResult = false;
							}
							else {
								return false;
							}							
						}
					}
				}				
				else if (modes[i] == 1) {
					if (result) {
						return false;
					}
					else {
						if (innerOrExists) { 
							if (innerOrResult) {
								innerOrExists = false;
								innerOrResult = false;
							}
							else {
								return false;
							}							
						}
					}
				}
				else if(modes[i] == 2) {				
					// Mode 2 results accumulate with OR until the next mode 0 or 1 condition, or
					// the end of the list, settles them.
					if (!innerOrExists) {
						innerOrExists = true;
					}
					innerOrResult |= result;
				}					
			}
		}
		catch (Exception e) {
		}
		// A trailing OR group decides the outcome on its own; with no open group, an empty or
		// fully passed list returns true.
		if (innerOrExists) {
			return innerOrResult;			
		}
		
		return true;
	}
		
	/**
	 * Always returns true; an exception from a bad cast or a canvas call stops the remaining
	 * actions silently.
	 */
	private static boolean performActions(byte[] ops, Vector[] args, GameCanvas handler)
	{
		boolean result = true;
		try{
			int actionsCount = ops.length;
			for (int i = 0; i < actionsCount; i++) {
				// Ops 33 to 36 and 39 have no case, so their decoded arguments are skipped and
				// nothing happens.
				switch (ops[i]) {						
					case 0:						
						handler.showMessage(((String)args[i].elementAt(0)));
						break;						
					case 1:						
						int x = ((Byte)args[i].elementAt(1)).byteValue();
						int y = ((Byte)args[i].elementAt(2)).byteValue();
						handler.enterMap(((Byte)args[i].elementAt(0)).byteValue(),
								x,
								y,
								((Byte)args[i].elementAt(3)).byteValue());
						break;						
					case 2:
						String path = (String)args[i].elementAt(0);
						// The boxed Short is auto-unboxed, so a null element would throw here and
						// end the action list.
						short frameWidth     = (Short)args[i].elementAt(1);	
						byte tw          = ((Byte)args[i].elementAt(2)).byteValue();	
						byte th          = ((Byte)args[i].elementAt(3)).byteValue();
						byte ip           = ((Byte)args[i].elementAt(4)).byteValue();	
						byte fps          = ((Byte)args[i].elementAt(5)).byteValue();				
						boolean repeat  =  ((Boolean)args[i].elementAt(6)).booleanValue();
						byte layer       = ((Byte)args[i].elementAt(7)).byteValue();	
						
						GameCanvas.addRole(path,frameWidth,tw,th,ip,fps,repeat);
						break;						
					case 3:
						x = ((Byte)args[i].elementAt(0)).byteValue();
						int sI           = ((Byte)args[i].elementAt(2)).byteValue();
						handler.drawDialog((byte) x,
								((String)args[i].elementAt(1)),
								(byte) sI);
						break;
					case 4:
						handler.endDialog();
						break;
					case 5:								
						byte sceneNum = ((Byte)args[i].elementAt(0)).byteValue();
						byte portalNum  = ((Byte)args[i].elementAt(1)).byteValue();
						handler.queueItem(sceneNum);
						break;
					case 6:
						handler.openShop();
						break;
					case 7:
						x = ((Byte)args[i].elementAt(0)).byteValue();
						handler.setFlag(x,
								((Byte)args[i].elementAt(1)).byteValue());
						break;	
					case 8:
						String msg = ((String)args[i].elementAt(0));
						byte msgType = ((Byte)args[i].elementAt(1)).byteValue();								
						handler.addMember(msg,msgType);
						break;	
					case 9:
						x = ((Byte)args[i].elementAt(0)).byteValue();
						handler.addHp(x);
						break;
					case 10:
						sceneNum = ((Byte)args[i].elementAt(0)).byteValue();
						handler.addMp(sceneNum);
						break;
					case 11:
						handler.showDefeat();
						break;
					case 12:
						handler.showVictory();
						break;
					case 13:
						boolean isPressed = ((Boolean)args[i].elementAt(0)).booleanValue(); 
						handler.setDrawEnabled(isPressed);
						break;
					case 14:
						long ms = ((Long)args[i].elementAt(0)).longValue(); 
						handler.repaintAndSleep(ms);
						break;
					case 15:
						byte itemType = ((Byte)args[i].elementAt(0)).byteValue();
						byte itemCount  = ((Byte)args[i].elementAt(1)).byteValue();
						GameCanvas.setRoleAnimation(itemType,itemCount);
						break;
					case 16:
						itemType = ((Byte)args[i].elementAt(0)).byteValue();
						itemCount  = ((Byte)args[i].elementAt(1)).byteValue();
						GameCanvas.setRoleDirection(itemType,itemCount);
						break;
					case 17:
						byte effType = ((Byte)args[i].elementAt(0)).byteValue();
						boolean effSound = ((Boolean)args[i].elementAt(1)).booleanValue();
						sceneNum = ((Byte)args[i].elementAt(2)).byteValue();
						portalNum  = ((Byte)args[i].elementAt(3)).byteValue();
						itemCount  = ((Byte)args[i].elementAt(4)).byteValue();
						handler.moveRole(effType,effSound,sceneNum,portalNum,itemCount);
						break;	
					case 18:
						effType = ((Byte)args[i].elementAt(0)).byteValue();
						GameCanvas.clearRole(effType);
						break;	
					case 19:
						itemType = ((Byte)args[i].elementAt(0)).byteValue();
						itemCount  = ((Byte)args[i].elementAt(1)).byteValue();
						// The first argument is resolved to an item through BaseItem.findById
						// before scrolling.
						handler.scrollTo(BaseItem.findById(itemType),itemCount);
						break;	
					case 20:
						short quantity = ((Short)args[i].elementAt(0)).shortValue();
						handler.startBattle(quantity);
						break;	
					case 21:
						byte perkType = ((Byte)args[i].elementAt(0)).byteValue(); 
						byte perkDuration  = ((Byte)args[i].elementAt(1)).byteValue();
						handler.apply(perkType,perkDuration);
						break;	
					case 22:
						int questID = ((Integer)args[i].elementAt(0)).intValue();
						handler.addMoney(questID);
						break;		
					case 23:
						effType = ((Byte)args[i].elementAt(0)).byteValue();
						effSound = ((Boolean)args[i].elementAt(1)).booleanValue();
						sceneNum = ((Byte)args[i].elementAt(2)).byteValue();
						portalNum  = ((Byte)args[i].elementAt(3)).byteValue();
						itemCount  = ((Byte)args[i].elementAt(4)).byteValue();
						handler.walkRole(effType,effSound,sceneNum,portalNum,itemCount);
						break;	
					case 24:
						msg = ((String)args[i].elementAt(0));
						handler.setMapCaption(msg);	
						break;		
					case 25:
						path = (String)args[i].elementAt(0);
						byte frameSize = ((Byte)args[i].elementAt(1)).byteValue();
						byte w          = ((Byte)args[i].elementAt(2)).byteValue();
						byte h           = ((Byte)args[i].elementAt(3)).byteValue();
						ip           = ((Byte)args[i].elementAt(4)).byteValue();	
						fps          = ((Byte)args[i].elementAt(5)).byteValue();				
						repeat  =  ((Boolean)args[i].elementAt(6)).booleanValue();
						layer       = ((Byte)args[i].elementAt(7)).byteValue();	
						handler.addRoleIfAbsent(path,frameSize,w,h,ip,fps,repeat);
						break;
					case 26:
						x = ((Byte)args[i].elementAt(0)).byteValue();
						String name = ((String)args[i].elementAt(1));
						GameCanvas.setItemName((byte) x,name);
						break;		
					case 27:
						x = ((Byte)args[i].elementAt(0)).byteValue();
						sceneNum = ((Byte)args[i].elementAt(1)).byteValue();
						GameCanvas.setSavedParams((byte) x,sceneNum);
						break;		
					case 28:
						portalNum = ((Byte)args[i].elementAt(0)).byteValue();
						GameCanvas.applySetting(portalNum);
						break;
					case 29:
						byte payment = ((Byte)args[i].elementAt(0)).byteValue();
						handler.removeMember(payment);
						break;
					case 30:
						payment = ((Byte)args[i].elementAt(0)).byteValue();
						sceneNum = ((Byte)args[i].elementAt(1)).byteValue();
						String itemName = ((String)args[i].elementAt(2));
						String mapCond = ((String)args[i].elementAt(3));
						handler.showChoice(payment,sceneNum,itemName,mapCond);
						break;
					case 31:

						short itemID = ((Short)args[i].elementAt(0)).shortValue();
						itemCount = ((Byte)args[i].elementAt(1)).byteValue();
						payment = ((Byte)args[i].elementAt(2)).byteValue();
						handler.checkMoney(itemID,itemCount,payment);
						break;	
					case 32:
						handler.clearSelected();
						break;	
					// Action 37 takes one string argument, as its actionArgTypes row shows.
					case 37:
						String questName = ((String)args[i].elementAt(0));
						GameCanvas.showNotice(questName);			
						break;					
					case 38:		
						handler.returnToMenu();
						break;	
					case 40:		
						x = ((Byte)args[i].elementAt(0)).byteValue();
						y = ((Byte)args[i].elementAt(1)).byteValue();
						byte width  = ((Byte)args[i].elementAt(2)).byteValue();
						byte height  = ((Byte)args[i].elementAt(3)).byteValue();
						handler.playEffect((byte) x,(byte) y,width,height);	
						break;	
					case 41:					
						x = ((Byte)args[i].elementAt(0)).byteValue();
						y = ((Byte)args[i].elementAt(1)).byteValue();
						width  = ((Byte)args[i].elementAt(2)).byteValue();
						height  = ((Byte)args[i].elementAt(3)).byteValue();
						byte dstAnchor  = ((Byte)args[i].elementAt(4)).byteValue();
						handler.moveItem((byte) x,(byte) y,width,height,dstAnchor);
						break;						
					// Action 42 has no arguments; later actions in the list run only after the
					// canvas call returns.
					case 42:		
						handler.waitForMoves();
						break;				
				}
			}
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * Type codes used in argTypes and actionArgTypes; readTable decodes each one with the matching
	 * DataInputStream read, and STRING uses readUTF.
	 */
	static private final class CS_Type
	{
		static private final byte BYTE = 0;
		static private final byte INT = 1;
		static private final byte BOOLEAN = 2;
		static private final byte CHAR = 3;
		static private final byte SHORT = 4;
		static private final byte LONG = 5;
		static private final byte STRING = 6;
	}
}
