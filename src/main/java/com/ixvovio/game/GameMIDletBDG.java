package com.ixvovio.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import com.ixvovio.resource.ResourceManager;
import com.ixvovio.tile.TileLayer;
import com.ixvovio.util.RecordStoreHelper;

/**
 * Baldur's Gate MIDlet
 */

public final class GameMIDletBDG extends MIDlet implements CommandListener {

	public Display display; 
	byte[][] resourceBytes;
	private ResourceManager resources;
	
	
	private static final int[] mainMenuScreens = {
		8, 7
	};
	private static final int[] subMenuScreens = {
		9, 10, 11, 12, 13, 14
	};
	
	private static final StringBuffer textBuffer = new StringBuffer(256);
	
	public Font font;
	
	GameScreen gameScreen;
	GameLoop session;
	GameState character;
	ScriptRunner scripts;
	TileLayer tileMap = new TileLayer();

	private TextField nameField = null;
	private String pendingMessage;
	
	public int screenState = -1;
	private int previousScreen;
	private byte[] selectionHistory = new byte[16];
	private byte historyDepth = 0;
	
	String message;
		
	private volatile boolean loading = true;
	
	private boolean ready = true;
	private int[][] resourceOffsets;

	public Hashtable imageCache = new Hashtable(13);

    public int[] indexPairs = { 0 , 0 , 0 , 1 , 0 , 2 , 0 , 3 , 0 , 4 ,
								0 , 5 , 0 , 6 , 0 , 7 , 0 , 8 , 0 , 9 , 
								0 , 10 , 0 , 11 , 0 , 12 , 0 , 13 , 0 , 14 , 
								0 , 15 , 0 , 16 , 0 , 17 , 0 , 18 , 0 , 19 ,
								0 , 20 };

    public final Command quitCommand = new Command( "Quit" , Command.CANCEL , 1000 );
    public final Command exitCommand = new Command( "Exit" , Command.EXIT , 1000 );
    public final Command okCommand = new Command( "Ok" , Command.OK , 1000 );
    
    public final Command blankCommand = new Command( "" , Command.OK , 1000 );//empty soft key 
    
    public final Command backCommand = new Command( "Back" , Command.BACK , 1000 );
    public final Command yesCommand = new Command( "Yes" , Command.OK , 1000 );
	public final Command noCommand = new Command( "No" , Command.CANCEL , 1000 );
	
	public final Command useCommand = new Command( "Use" , Command.SCREEN , 1000 );
    public final Command sellCommand = new Command( "Sell" , Command.SCREEN , 1000 );
    public final Command buyCommand = new Command( "Buy" , Command.SCREEN , 1000 );
    public final Command bashCommand = new Command( "Bash" , Command.SCREEN , 1000 );
    public final Command openCommand = new Command( "Open" , Command.SCREEN , 1000 );
    public final Command disarmCommand = new Command( "Disarm" , Command.SCREEN , 1000 );

	public final Command decreaseCommand = new Command( "" , Command.SCREEN , 2000 );
	public final Command increaseCommand = new Command( "" , Command.SCREEN , 2000 );
	/**
	 * Passing this null leaves that soft key without a command.
	 */
	public final Command unsetCommand = null;
	public final Command takeCommand = new Command( "Take" , Command.SCREEN , 1000 );
	
	public GameMIDletBDG() {
		font = Font.getDefaultFont();
	}

	public void startApp() throws MIDletStateChangeException {
		try {

			// Setup runs only on the first start. Later starts only resume a session that is on
			// the game screen.
			if (display == null)
			{

				display = Display.getDisplay( this );
				
				// The splash form is shown before the slow loading below, so the display is not
				// blank meanwhile.
				final Form splashScreen = new Form(null);
				splashScreen.append("Initializing...");
				display.setCurrent( splashScreen );
				
				resources = new ResourceManager(this);
				
				// Create the game screen
				gameScreen = new GameScreen( this );
				
				resourceOffsets = new int[GameConstants.MAP_FILES.length][];
				
				loadResourceBytes();				
				
			    for(int fileIndex = 0; fileIndex < GameConstants.MAP_FILES.length; ++fileIndex)
			    {
			        DataInputStream inputStream = resourceStream( fileIndex );
			        if(fileIndex == 0)
			        {
			            // File 0 finds its offset table from its own length, which takes a full
			            // pass over the bytes. The other files use fixed positions.
			            int tableOffset = countRemainingBytes(inputStream);
			            inputStream.skipBytes(tableOffset + 4);
			        }
			        else
			        {
			            // DATA_OFFSETS gives the table position, with the same 4-byte shift as
			            // file 0.
			            inputStream.skipBytes(GameConstants.DATA_OFFSETS[fileIndex] + 4);
			        }
			        // resourceOffsets[i] holds the entry offsets for file i. openResourceStream
			        // indexes into these tables.
			        resourceOffsets[fileIndex] = readIntArray(inputStream);
			    }
			    
				resources.startLoad();
				
				final int[] paletteOffsets = resourceOffsets[3];
				
				final DataInputStream palettes = resourceStream(3);
 
				// Only the length of the offset table for file 3 is used here. The file itself is
				// read from its start as a sequence of int-length-prefixed blocks, registered as
				// type 0x06 with ids starting at 1.
				for ( int i = 0 ; i < paletteOffsets.length; i++ ) {
					byte[] bytes = new byte[palettes.readInt()];
					palettes.readFully(bytes);
					resources.setResource( 0x06, i + 1, bytes );
				}
				return;
			}
			else if (gameScreen != null && display.getCurrent() == gameScreen)
			{
				if (screenState == 0x1A && session != null)
				{
					session.resume();
				}
			}
		} catch (Exception e) {
			showScreenMessage( 33 , "Initialization error: " + e.getMessage() ); // fatal
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (resources != null) {
			resources.release();
			resources = null;
		}
		
		notifyDestroyed();
	}

	public void commandAction(
				Command command,
				Displayable displayable) {

		// Commands are ignored before the first screen and during loading.
		if (screenState == 0 || screenState == -1) 
			return;

		try {
			int selectedIndex;
			boolean skip = false;
			int newScreen = screenState;
			boolean keepLastSelection = false; // set when Ok / select was pressed
	
			// Stays -1 when the source is neither a List nor the game screen.
			selectedIndex = -1;/* selected Index from list*/
			
			if (displayable instanceof List) {
				selectedIndex = ((List) displayable).getSelectedIndex();
			} else if (displayable instanceof GameScreen) {
				selectedIndex = ((GameScreen)displayable).getSelectedIndex();
			}
	
			if (command == okCommand || command == List.SELECT_COMMAND)
			{
					keepLastSelection = true;
	
					switch (screenState) 
					{
						case 2: // quit confirmation
							if (selectedIndex == 0)  
							{
								command = backCommand;
							}
							else
							{ // quit
								destroyApp(true);
								skip = true;
							}
							break;
	
						case 3: // main menu
						{
							int offset = 1;
							if ( RecordStoreHelper.getRecordSize( "bg" , 1 ) > 1 )
							{
								offset = 2;
							}
							// With a saved game (record larger than one byte), the menu has an
							// extra entry at index 0, so offset is 2. In that case index 0
							// continues, index 1 starts a new game, and index 2 maps to
							// mainMenuScreens[0]. Without a save, index 0 is the new game and
							// index 1 maps to mainMenuScreens[0].
							if ( selectedIndex - offset < -1 )
							{
								newScreen = 25;
							}
							else if ( selectedIndex - offset < 0 )
							{
								character = new GameState( this );
								// With a save, the confirmation dialog comes first, since a new
								// game erases it.
								newScreen = ( offset == 1 ? 0x14 : 0x13 ); // name screen or new game dialog
							}
							else
							{
								newScreen = mainMenuScreens[selectedIndex - offset];
							}
						}break;
	
						case 8:
							newScreen = subMenuScreens[selectedIndex]; // chosen help topic
							break;
	
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14: // help topic screens
							command = backCommand;
							break;
	
						case 19: // new game dialog
							newScreen = 0x14; // name screen
							break;
	
						case 20: // name screen
							if( nameField.getString().length() != 0 ) 
							{
								character.playerName = nameField.getString();
								nameField = null;
								newScreen = 0x15; // race screen
							} 
							else {
								message = "Please choose a name.";
								newScreen = 1;  // message
							}
							break;
	
						case 21: // race screen
							character.raceIndex = selectedIndex;
							newScreen = 0x16; // class screen
	
							break;
	
						case 22: // class screen
							character.classIndex = selectedIndex;
							character.initCharacter();
							character.actionPoints = 10;
							newScreen = 0x17; // distribute points screen
							break;
	
						case 23: // distribute points screen
							newScreen = 0x18; // controls screen
	
							// Ok is refused until every point is spent; showScreen only adds Ok at
							// that point.
							if (character.actionPoints != 0)
							{
								skip = true;
							}
	
							break;
	
						case 0x18:  // controls screen
						case 34:    // view screen text
							newScreen = 0x1A; // game screen
							break;
	
						case 0x1A:  // game screen
	
							if (session.state == 6)
							{
								session.requestState(4);
								gameScreen.removeCommand(okCommand);
							}
	
							skip = true;

							break;
	
						case 0x1B: // pause screen
	
							if (selectedIndex == 0) // pause continue
							{
								newScreen = 0x1A; // game screen
							}
							else
							{
								newScreen = 3; // main menu
								clearSession();
							}
	
							break;
	
						case 0x1C: // game over screen
							newScreen = 3; // main menu
							clearSession();
	
							break;
	
						case 35: // inventory
							message = character.itemDescription( session.itemKeys[ selectedIndex ] , false , false );
							newScreen = 1;  // message
	
							break;
	
						case 37: // buy items
							message = character.itemDescription( session.itemKeys[ selectedIndex ] , true , false );
							newScreen = 1;  // message
	
							break;
	
						case 38: // sell items
							message = character.itemDescription( session.itemKeys[ selectedIndex ] , false , true );
							newScreen = 1;  // message
	
							break;
	
						case 39: // message screen
							newScreen = previousScreen;
							break;
	
						case 40: // view spells and feats screen
						{
							int attackIndex = GameState.featOffsets[character.classIndex] + selectedIndex;
							clearTextBuffer();
							textBuffer.append( GameConstants.FEAT_NAMES[character.classIndex][selectedIndex] ).append( '\n' );
							int duration = GameState.featTable[attackIndex][1];
	
							if( duration != 0 ) 
							{
								textBuffer.append( "Duration:  " );
								if( duration > 0 ) 
								{
									textBuffer.append( duration ).append( " sec" );
								} else {
									textBuffer.append( "30 sec per level" );
								}
								textBuffer.append( '\n' );
							}
	
							int manaCost = GameState.featTable[ attackIndex ][0];
							if( manaCost != 0 ) 
							{
								if( duration == 0 ) 
								{
									textBuffer.append( "Duration:  " );
									if( attackIndex == 19 || attackIndex == 21 ) {
										textBuffer.append( 30 ).append( " sec" );
									} else {
										textBuffer.append( "1 Attack" );
									}
									textBuffer.append( '\n' );
								}
								textBuffer.append( "Cost:  " ).append( manaCost ).append( " MP\n" );
							} else if( duration == 0 ) {
								textBuffer.append( "Duration:  " ).append( "Always" ).append( '\n' );
							}
							textBuffer.append( GameConstants.FEAT_DESCRIPTIONS[ character.classIndex ][ selectedIndex ] );
							message = textBuffer.toString();
							newScreen = 1;  // message
	
							break;
						}
	
						case 41: // locked
							command = character.classIndex == 3 ? openCommand : bashCommand;
							break;
	
						case 42: // trapped
							command = disarmCommand;
							break;
	
						case 43: // after looting a chest
							command = takeCommand;
							break;
	
						case 44:   // leave screen
							command = yesCommand;
							break;
	
						default:
							skip = true;
							break;
					}
	
					// History is not pushed on Back or from the message screen, so a return does
					// not add entries.
					if (!skip && command != backCommand &&
							screenState != 39)  
					{	
							switch (newScreen) {
		
							case 3: // main menu
							case 26: // gameScreen
								historyDepth = 0;
								break;
		
							default:
								// Moving forward pushes the cursor of the screen being left, then
								// 0 for the new screen. Each refresh in showScreen pops one entry
								// as the starting cursor, so Back reopens a list on the row that
								// was chosen. The 16-byte array holds eight such steps between the
								// resets at the main menu and game screen.
								selectionHistory[historyDepth++] = (byte)selectedIndex;
								selectionHistory[historyDepth++] = 0;
								break;
							}
					}
			}
			else if (command == decreaseCommand)
			{
				switch (screenState)
				{
					case 23: // distribute points screen
						// Moves one point out of the highlighted ability.
						character.spendStatPoints(gameScreen.getSelectedIndex(), -1);
						break;
					case 35:
						newScreen = 36;
						break;
					case 36:
						newScreen = 40;
						break;
					case 37:
						newScreen = 38;
						break;
					case 38:
						newScreen = 37;
						break;
					case 40:
						newScreen = 35;
						break;
					default:
						skip = true;
						break;
				}

				if (!skip)
				{
					// Switching tabs pushes 0 so the new tab starts at its first row. Staying on
					// the same screen, as stat changes do, pushes the current row so the cursor
					// keeps its place after the redraw.
					if (newScreen != screenState) {
						selectionHistory[historyDepth++] = 0;
					} else {
						selectionHistory[historyDepth++] = (byte) selectedIndex;
					}
				}
			}
			else if (command == increaseCommand)
			{
				// Increase walks the tabs 35, 40, 36 and back to 35; decrease walks them the other
				// way. Buy and sell swap in both directions.
				switch (screenState)
				{
					case 23: // distribute points screen
						character.spendStatPoints(gameScreen.getSelectedIndex(), 1);
						break;
					case 35:
						newScreen = 40;
						break;
					case 36:
						newScreen = 35;
						break;
					case 37:
						newScreen = 38;
						break;
					case 38:
						newScreen = 37;
						break;
					case 40:
						newScreen = 36;
						break;
					default:
						skip = true;
						break;
				}

				if (!skip)
				{
					if (newScreen != screenState) {
						selectionHistory[historyDepth++] = 0;
					} else {
						selectionHistory[historyDepth++] = (byte) selectedIndex;
					}
				}
			}
	
			if (command == backCommand)
			{
				switch (screenState)  
				{	
					case 19: // newGame
						newScreen = 3; // main screen
						break;
		
					case 20: // name screen
						character.playerName = null;
		
						if ( RecordStoreHelper.getRecordSize( "bg" , 1 ) > 1 )
						{
							// With a save, the name screen was reached through the new game
							// dialog, which left one extra history entry. Dropping it lets the
							// main menu reopen on the entry that was chosen.
							historyDepth--;
						}
		
						newScreen = 3; // main screen
						break;
		
					case 21: // race screen
						newScreen = 0x14;  // name screen
						break;
		
					case 22: // class screen
						newScreen = 0x15; // race screen
						break;
		
					case 23: // distribute points screen
						newScreen = 0x16;  //class screen
						break;
		
					case 35: // buy/sell/inventory screens
					case 36:
					case 37:
					case 38:
					case 40: // spells and feats screen
					case 42: // trap
					case 43: // treasure screen
						newScreen = 0x1A;  // game screen
						break;
		
					case 41: // locked chest
						newScreen = 0x1A; // game screen
						session.hero.target = null;
						break;
		
					default:
						newScreen = previousScreen;
						break;
				}
		
			} 
			else if (command == exitCommand)
			{
				newScreen = 27;  // pause
				if (session != null) {
					session.pause();
				}
		
			} else if (command == quitCommand) {
				if (screenState == 33) 
				{
					skip = true;
					destroyApp(true);
				} else {
					newScreen = 2;  // quit
				}
				
			} else if (command == yesCommand)
			{
				switch (screenState) {
				case 44: // leave chapter screen
					session.nextChapter();
					break;
				}
		
				newScreen = 0x1A; // game screen
			} else if (command == noCommand)
			{		
				switch (screenState) {
				case 44: // leave chapter screen
					session.requestState(4);
					newScreen = 0x1A; // game screen
					break;
		
				default:
					newScreen = 3; // main screen
					break;
				}
			} else {
				boolean cleanHistory = false;
				boolean addSelectedIndex = false;
				boolean addZero = false;
		
				if (command == useCommand)
				{
					int itemIndex;
					// itemKeys pack a template index in the high 16 bits and a slot index in the
					// low 16 bits.
					itemIndex = session.itemKeys[selectedIndex >= 0 ? selectedIndex : 0];
		
					boolean skipCheck = false;
					
					if( screenState != 0x2D )  // confirm item use
					{
						// Items whose template has 4 in column 1 need confirmation. The row and
						// then 0 are pushed: screen 0x2D reads the row two entries down, and its
						// refresh pops the 0.
						if( character.itemTemplates[ itemIndex >> 16 ][ 1 ] == 4 ) 
						{
							newScreen = 0x2D;  // confirm item use
							addZero = true;
							addSelectedIndex = true;
							skipCheck = true;
						}
					}
					else
					{  
						// On the confirm screen the selection is the inventory row pushed before
						// it, now back on top of the history.
						itemIndex = session.itemKeys[ selectionHistory[ historyDepth - 1 ] ];
					}
		
					if ( !skipCheck )
					{
						if( session.useItem( itemIndex ) ) 
						{
							newScreen = 0x1A; // game screen
						} 
						else if( screenState != 0x2D )
						{
							addSelectedIndex = true;
						} 
						else  
						{
							// A failed use from the confirm screen goes back the same way as the
							// Back key.
							commandAction( backCommand , displayable );
							skip = true;
						}
					}
				} else if (command == takeCommand) {
					int i = session.itemKeys[selectedIndex] & 0xFFFF;
					int fileIndex = session.itemKeys[selectedIndex] >> 16;
	
					// Keys whose high half exceeds 44 credit treasureRoll as gold instead of
					// moving a slot.
					if (fileIndex > 44) {
						character.gold += character.treasureRoll;
						character.treasureRoll = 0;
					} else {
						character.inventorySlots[fileIndex][i] += character.chestLoot[fileIndex][i];
						character.chestLoot[fileIndex][i] = 0;
					}
		
					// Taking the last remaining entry returns to the game screen.
					if ( session.itemKeys.length < 2 )
					{
						newScreen = 0x1A; // game screen
					}
				} else if (command == buyCommand) 
				{
					session.buyOrSell(session.itemKeys[selectedIndex], true); // buy
	
					addZero = true;
					addSelectedIndex = true;
					cleanHistory = true;
				} else if (command == sellCommand) {
					session.buyOrSell(session.itemKeys[selectedIndex], false); // sell
	
					addZero = true;
					addSelectedIndex = true;
					cleanHistory = true;
		
				} else if( command == bashCommand || command == openCommand ) 
				{
					session.openChest();
					newScreen = 0x1A; // game screen
				} else if (command == disarmCommand) // disarm trap command
				{
					session.disarmTrap();
					newScreen = 0x1A; // game screen
					// The trap killed the hero, so the Game Over screen is left showing.
					skip = session.hero.hp <= 0; // the trap killed the hero: Game Over stays
				} else if (command == GameScreen.blankCommand && !keepLastSelection)  
				{
					skip = true;
				}
		
				if (newScreen == 0x1A)  // game screen
				{
					historyDepth = 0;
				}
		
				if (addSelectedIndex) 
				{
					selectionHistory[historyDepth++] = (byte) selectedIndex;
				}
				
				if (addZero) 
				{
					selectionHistory[historyDepth++] = 0;
				}
		
				if (cleanHistory)  
				{
					// The buy or sell result is shown at once. The pushed row lets the shop list
					// reopen on it afterwards.
					showScreenMessage(0x27, session.message);
					skip = true;
				}
			}
		
			if (!skip) 
			{
				showScreen(newScreen);
			}
		} catch ( Exception e ) {
		}
	}
	
	public void showScreenMessage(int n, String str) {
		message = str;
		showScreen(n);
	}
	
	public void showScreen(int newScreen) {
		try {
		
			String labels[] = null;
			String values[] = null;
			String text = null;
			String title = null;
			String subTitle = null;
			boolean firstScreen = screenState != newScreen;
			Displayable canvas = null;
			Command leftCommand = this.backCommand;
			Command rightCommand = null;
			boolean clearTitles = false;
			boolean setDefaultChoices = false;
			boolean skip = false;
			boolean refresh = false;
		
			// previousScreen changes only on a real screen change, so redrawing the same screen
			// keeps its Back target.
			if (newScreen != screenState) {
				previousScreen = screenState;
			}
		
			switch (newScreen) {
				case 1: // message
					text = message;
					break;
		
				case 0: // loading screen
					text = "Initializing...";
					break;
		
				case 2: // quit confirmation
					labels = GameConstants.PAUSE_MENU_ITEMS;
					rightCommand = okCommand;
					break;
		
				case 3: // main screen
					gameScreen.setStyle(0);
					
					labels = RecordStoreHelper.getRecordSize( "bg" , 1 ) > 1 ? 
							GameConstants.MAIN_MENU_ITEMS : 
							GameConstants.SUB_MENU_ITEMS;
					gameScreen.setImage(2);
					character = null;
					rightCommand = okCommand;
					leftCommand = quitCommand;
					break;
		
				case 7: // about screen

					text = "Baldur's Gate v  1.0" +
							"\nFor customer support, go to www.brightleaf.example from your PC browser." +
							"\n" +
							"\nTerms of use: By accessing Brightleaf's services, you accept and agree to the terms of service " +
							"and agree to be bound by them. For complete information on legal notices and terms of service, go to our web site" +
							" www.brightleaf.example from your PC browser." +
							"\n\nBaldur's Gate(TM) (C) 2004 Atari Interactive, Inc. All rights reserved.  " +
							"Forgotten Realms, Dungeons & Dragons, D&D, and their logos are trademarks of Wizards of the Coast, Inc, a subsidiary of Hasbro, Inc. All rights reserved.  " +
							"Background technology (C) 2004 Brightleaf. All rights reserved." +
							"\n\nDevice:  11" +
							"\n20040910-1150" +
							"\n\n";
					break;
		
				case 8: // help menu
					labels = GameConstants.HELP_TOPICS;
					previousScreen = 3;
					rightCommand = okCommand;
					break;
		
				case 9: // help topics
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					// Topic screens 9 to 14 map to HELP_TEXTS entries 0 to 5.
					text = GameConstants.HELP_TEXTS[ newScreen - subMenuScreens[ 0 ] ];
					previousScreen = 8;  // help menu
					break;
		
				case 19: // new game dialog
					text = "Starting a new game will erase your previous game.";
					rightCommand = okCommand;
					break;
		
				case 20: // name screen
				{
					Form form;
					canvas = form = new Form( null );
					form.append( "Enter your\ncharacter's name:" );
					// At most 5 characters, prefilled with the name entered before, if any.
					nameField = new TextField( null , character.playerName , 5 , TextField.ANY );
					form.append( nameField );

					canvas.addCommand(okCommand);
					canvas.addCommand(backCommand);
					
					canvas.setCommandListener(this);
					display.setCurrent( canvas );
					skip = true;
					// The Form bypasses the refresh path that pops the history, so the entry
					// pushed for this screen is dropped here.
					historyDepth--;
					break;
				}
		
				case 21: // race screen
					title = "Select your race:"; // race
					labels = GameConstants.RACE_NAMES;
					rightCommand = okCommand;
					break;
		
				case 22: // class screen
					title = "Select your class:"; // class
					labels = GameConstants.CLASS_NAMES;
					rightCommand = okCommand;
					break;
		
				case 23: // distribute points screen
					title = "Distribute Points:";
					subTitle = "Points left:  " + character.actionPoints;
					labels = GameConstants.ABILITY_NAMES;
					values = new String[ 6 ];

		            for( int i = 0 ; i < 6 ; ++i ) 
						values[ i ] = "" + character.attributes[ i ];

		            if( character.actionPoints == 0 ) {
					rightCommand = okCommand;
		        }
					break;
		
				case 0x18: // controls screen
					text = "WALK:\nUse the D-pad and the 4 and 6 buttons to navigate your character\nTALK:\n5\n\nWEAPON ATTACK:\n5\nUSE SPELL / FEAT:\n2\n\nSELECT NPC:\n0\nSELECT ENEMY:\n0\nSELECT OBJECT:\n0\nTOGGLE SPELL / FEAT:\n3\n\nOPEN CHESTS:\n5\nMOVE OBJECTS\n5\n\nSCAN ENEMY:\n8\n\nINVENTORY:\nPound\nVIEW ITEM INFO:\n5\n\nVIEW MAP:\nStar\n\nPAUSE MENU:\nEXIT softkey\n";

					rightCommand = okCommand;
					leftCommand = unsetCommand;
		
					break;
		
				case 25: // continue saved game
				case 26: // game screen
					
					historyDepth = 0;
					gameScreen.clearDialog();
					gameScreen.needsReset = true;
		
					Displayable gameProgressScreen = null;
		
					if( session == null )
					{
						// Screen 25 loads the saved game; 26 starts fresh.
						createSession( newScreen == 25 );
					}
		
					// Both entries end as 26, so screenState never holds 25.
					newScreen = 26;

					if( session != null ) {
		
						if( session.isPaused() )
						{
							if( !session.resume() )
							{
								// If resume fails, screenState stays unchanged.
								return;
							}
							gameProgressScreen = gameScreen;
						} 
						else 
						{
							gameProgressScreen = startGameCanvas();
		
							if( gameProgressScreen == null ) {
		
								text = "_startGame: error";
							}
						}
					}
		
					canvas = gameProgressScreen;
		
					leftCommand = exitCommand;

					if( session != null && session.state == 6 ) // the map view keeps its Ok
					{
						rightCommand = okCommand;
					}
		
	                break;
		
				case 27: // game pause menu
					labels = GameConstants.INGAME_MENU_ITEMS;
					leftCommand = null;
					rightCommand = okCommand;
		
					break;
		
				case 28: // game over screen
		
					if(character == null || !character.won) {
		
						title = "Game Over";
						text = "You have died.\n" +
								"\nThe Cult of the Dragon is victorious!\n" +
								"\nBecause you failed, the Great War begins and Faerun is destroyed.";
		
						rightCommand = okCommand;
						leftCommand = unsetCommand;
						setDefaultChoices = true;
					} else {
		
						// On a win, the main menu is shown directly and the Game Over text is
						// never displayed.
						clearSession();
						showScreen(3); // main menu
						newScreen = 3; // main menu
		
						skip = true;
					}
					break;
		
				case 32: // error screen
		
					if(screenState == 0x1A) { // game screen
		
						screenState = 32;
						clearSession();
					}
		
					previousScreen = 3;  // main menu
					text = ( message == null ) ? "" : message;
		
					break;

				case 33: // fatal message, quit only
					text = message;
					// Forced so the fatal message is redrawn even when screen 33 is already
					// showing.
					firstScreen = true;

					leftCommand = unsetCommand;
					rightCommand = quitCommand;

					gameScreen.dialogBgColor = 0;

					break;
		
				case 34: // view screen text
					text = pendingMessage;
					pendingMessage = null;
		
					rightCommand = okCommand;
					leftCommand = unsetCommand;

		            break;
		
				case 0x23: // inventory
					title = "<     Inventory    >";
					subTitle = "Gold: " + character.gold;
					session.buildItemMenu( character.inventorySlots , false , false );

					labels = session.labels;
					values = session.values;

					// The session fields are cleared once copied, so the lists are not held after
					// building.
					session.values = session.labels = null;

					rightCommand = useCommand;
					break;

				case 0x24:    // character screen
					title = "<     Character     >";
					session.fillStatusLabels();

					labels = session.labels;
					values = session.values;

					session.values = session.labels = null;
					
					setDefaultChoices = true;
					break;

				case 0x25: // buy items
					title = "<     Buy Items     >";
					subTitle = "Gold: " + character.gold;
					session.buildItemMenu( character.shopStock , false , true );

					labels = session.labels;
					values = session.values;

					session.values = session.labels = null;

					rightCommand = buyCommand;
					break;

				case 0x26:  // sell items
					title = "<    Sell Items    >";
					subTitle = "Gold: " + character.gold;
					session.buildItemMenu( character.inventorySlots , true , false );

					labels = session.labels;
					values = session.values;

					session.values = session.labels = null;

					rightCommand = sellCommand;
					break;

				case 0x27: // message screen after buy or sell
					text = session.message;
		
					rightCommand = okCommand;
					break;
		
				case 40: // view spells and feats screen
					title = "< Spells and Feats >";
					session.fillSpellLabels();
					labels = session.labels;
					break;
		
				case 0x29: // locked
					text = "This chest is locked";

                    rightCommand = character.classIndex == 3 ? openCommand : bashCommand;
					break;

				case 0x2A: // trapped
					text = "This chest is\ntrapped    ";
					rightCommand = disarmCommand;
					break;

				case 0x2B: // after looting a chest
					title = "You have found:";

					session.buildItemMenu( character.chestLoot , false , true );

					labels = session.labels;
					values = session.values;

					session.values = session.labels = null;

					rightCommand = takeCommand;
					break;

				case 0x2C: // leave screen
					text = "Leave this chapter?";
		
					rightCommand = yesCommand;
					leftCommand = noCommand;
					break;
		
				case 0x2D: // confirm item use
					// Read before the refresh below pops the top entry.
					byte selectedIndex = selectionHistory[ historyDepth - 2 ];
					int index = session.itemKeys[ selectedIndex ];
					text = "Use " + character.itemName( index >> 16 , index & 0xFFFF , false ) + "?";
			          rightCommand = useCommand;
			          leftCommand = backCommand; 
					break;
		
	            default:
	            	break;
			}
		
			if (!skip) {
		
				if (labels != null || text != null) {
			
					refresh = true;
				} else if (canvas != null) {
			
					if (canvas == gameScreen) {
			
						gameScreen.setCommands(leftCommand, rightCommand);
					} else if (canvas instanceof Screen) {
						
						if (leftCommand != null) {
							canvas.addCommand(leftCommand);
						}
			
						if (rightCommand != null) {
							canvas.addCommand(rightCommand);
						}
					}
				}
			
				if (refresh) {
			
					if (firstScreen) {
			
						gameScreen.markDirty();
						gameScreen.dirty = true;
					}
			
					if (clearTitles) {
			
						subTitle = title = "";
					}
			
					byte selectedIndex = 0;
			
					if (historyDepth > 0)
					{
						// The top history entry becomes the starting cursor. An empty history
						// starts at row 0.
						historyDepth--;
						selectedIndex = selectionHistory[ historyDepth ];
					} 
					else 
					{
						historyDepth = 0;
					}
			
					if (labels != null)
					{
						gameScreen.showChoices(title, subTitle, labels, values, setDefaultChoices, selectedIndex);
					} 
					else  
					{
						gameScreen.showDialog( title, subTitle, text, selectedIndex);
					}
			
					gameScreen.setCommands(leftCommand, rightCommand);
					
					canvas = gameScreen;
				}
			
				if(display.getCurrent() != canvas)
				{
					display.setCurrent( canvas );
				}
					
				// The game screen drives its own loop, so only the other screens are queued for a
				// serial repaint.
				if( newScreen != 25 && newScreen != 26) 
				{
					display.callSerially(gameScreen);
				}
					
				canvas.setCommandListener(this);
			}
		
			screenState = newScreen; // new Screen
		} catch ( Exception e ) {
			// Any failure while building a screen turns into the error screen with the exception
			// message.
			showScreenMessage( 32 , e.getMessage() ); // error
		}

	}

	private void clearSession() {
		if (session != null) {
			session = null;
			character = null;
			scripts = null;
			// Dropping every session reference before gc frees the map and actors. Nothing happens
			// when no session exists.
			gameScreen.reset();
			tileMap.release();
			System.gc();
		}
	}
	
	/**
	 * Callback with the result of background resource loading; 0 means success.
	 */
	public void onLoadResult(int result, String details) {

		// 0 means loading finished. The loading image is released, title images are set, and
		// returnToMainMenu is released from its wait.
		if (result == 0) {		

			unloadResource(0x01, 0x01);
			gameScreen.titleImage = loadImage(0x02, 0x00);
			gameScreen.overlayImage = loadImage(0x03, 0x00);

			gameScreen.show(0, 3000);
			loading = false;
		} else {

			String msg = "";
			
			switch (result) {

				case 1:
					msg = "";
					break;

				case 2:
					msg = "Network access error. Please check the network settings or try again.";
					break;

				case 3:
				case 4:
					msg = "";
					break;

				default:
					msg = "Initialization error";
					break;
			}
			
			// Every failure code ends on the fatal screen, where Quit is the only command.
			showScreenMessage(33, msg);
		}
	}
	
	private void createSession( boolean load ) throws Exception {

		if( character == null ) {

			character = new GameState( this );
		}
		scripts = new ScriptRunner( this );
		session = new GameLoop( this );
		session.initGame( load );
	}
	
	public void returnToMainMenu() {

		gameScreen.setStyle(0);

		unloadResource(0x01, 0x02);
		unloadResource(0x01, 0x03);
		gameScreen.titleImage = null;
		gameScreen.overlayImage = null;

		// Wait for the resources to finish loading
		while (loading) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}

		// Return to main screen
		showScreen(3);

		System.gc();
	}
	
	private GameScreen startGameCanvas() throws Exception {

		try {

			if( session == null ) {

				createSession( false );
			}

			session.start();
			return gameScreen;

		} catch ( Exception e ) {

		}
		
		// Any failure yields null, and showScreen then shows an error text.
		return null;
	}
	
	public void showMessage(String text) {

		// Consumed once by screen 0x22 and cleared there.
		pendingMessage = text;
		gameScreen.clearMessage();
		gameScreen.redrawAll = true;

		if (session.needSort) 
		{
			session.sortActors();
		}

		showScreen(0x22);
	}
	
	public static final StringBuffer clearTextBuffer() {
		
		// Returns the single shared buffer, emptied. Each use must finish with toString before the
		// next one starts.
		return textBuffer.delete(0, textBuffer.length());
	}

	Image loadImage( int type , int offset ) {

		try {
			Image image;
			if ( type >= 0x04 && type <= 0x0e ) {
				// Cache key combines type and offset
				Integer id = new Integer( type | ( offset << 16 ) );
				image = (Image) imageCache.get( id );
				if ( image == null ) {
					image = resources.loadImage( type, offset );
					imageCache.put( id, image );
				}
			} else {
				image = resources.loadImage( type, 0 );
			}
			return image;

		} catch ( Exception e ) {
		}
		// Any loading failure returns null.
		return null;
	}
	
	public DataInputStream openResourceStream( int type , int key , int offset ) throws IOException {
	    if( type == 5 ) {
	        int fileIndex = 1;
	        // Picks the last file whose threshold is at or below key, never below file 0, so
	        // LEVEL_THRESHOLDS must ascend. With thresholds {0, 10, 25}, key 12 selects file 1 and
	        // entry 2 of its table.
	        while( fileIndex < GameConstants.LEVEL_THRESHOLDS.length && key >= GameConstants.LEVEL_THRESHOLDS[ fileIndex ] ) {
	            fileIndex++;
	        }
	        fileIndex--;

	        // Stored offsets are applied with the same 4-byte shift used when the tables were read
	        // in startApp.
	        int skip = resourceOffsets[fileIndex][ key - GameConstants.LEVEL_THRESHOLDS[fileIndex] ];
	        skip += 4;

	        final DataInputStream stream = resourceStream(fileIndex);
	        stream.skipBytes(skip);
	        return stream;

	    }
	
	    // Only type 5 is served; every other type fails here.
	    throw new IOException("getResourceStream: invalid type");
	
	}

	public void loadResourceBytes() throws IOException {
		int i = 0;
		try {
			byte[] buffer = new byte[5120];
			resourceBytes = new byte[GameConstants.MAP_FILES.length][];
			while (i < GameConstants.MAP_FILES.length) {
				InputStream in = getClass().getResourceAsStream(GameConstants.MAP_FILES[i]);
				DataInputStream stream = new DataInputStream(in);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int length = buffer.length;
				while (true) {
					int read = stream.read(buffer, 0, length);
					if (read < 1) {
						in.close();
						resourceBytes[i] = out.toByteArray();
						i++;
						break;
					}
					out.write(buffer, 0, read);
				}
			}
			return;
		} catch (Exception e) {
			// i only advances once a file is fully read, so the message names the file that
			// failed. A missing resource also ends up here.
			throw new IOException("Cannot read " + GameConstants.MAP_FILES[i]);
		}
	}

	public DataInputStream resourceStream(int fileIndex) {
		// Each call returns a new stream positioned at byte 0 of the buffered file, so callers can
		// skip independently.
		return new DataInputStream(new ByteArrayInputStream(resourceBytes[fileIndex]));
	}

	public void unloadResource(int type, int id) {
		resources.unloadResource(type, id);
	}

	public int[] readIntArray(DataInputStream stream) throws IOException {
		// The table is an int count followed by that many ints.
		int count = stream.readInt();
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = stream.readInt();
		}
		return values;
	}

	/**
	 * Counts the bytes left in the stream, rewinds it and returns the count
	 * minus a 48 byte trailer.
	 */
	public int countRemainingBytes(DataInputStream stream) {
		int count = 0;
		try {
			while (true) {
				stream.readByte();
				count++;
			}
		} catch (Exception e) {
			try {
				// The stream wraps a ByteArrayInputStream whose mark starts at 0, so reset rewinds
				// to the first byte. The caller can then skip from the start.
				stream.reset();
			} catch (Exception e2) {
			}
			// The count excludes a 48-byte trailer. For a 1000-byte file this returns 952;
			// startApp then skips 956 bytes and reads the offset table from the last 44 bytes.
			count -= 48;
			return count;
		}
	}

}
