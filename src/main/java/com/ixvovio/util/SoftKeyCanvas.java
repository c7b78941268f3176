/*
 * Canvas base class that manages its own priority-ordered command list and turns the soft key
 * codes -6 and -7 into commands sent to one registered listener. addCommand keeps the list sorted,
 * and both paintCommands and handleKeyCode look only at its first two entries, sorting them the
 * same way: OK and SCREEN commands belong to the left key and are drawn left-aligned, every other
 * type belongs to the right key and is drawn right-aligned. The label position comes from the
 * margins, the bottom offset and a bottom line fixed at construction. Both protected methods act
 * only when a subclass calls them from its painting and key handling.
 */
package com.ixvovio.util;

import com.ixvovio.game.GameMIDletBDG;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;


public abstract class SoftKeyCanvas extends Canvas 
{
	/**
	 * Commands in ascending priority order, with no duplicates.
	 */
	Vector commands = new Vector();
	CommandListener commandListener = null;
	int width = getWidth();
	/**
	 * Base line for the labels, taken from the canvas height once at construction; bottomOffset
	 * lifts the labels above it.
	 */
	int bottomOffset,bottomY=getHeight()+33;
	int labelColor = 0xFFFFFF;
	/**
	 * Left labels start at margin; right labels end at rightLabelX, which defaults to the width
	 * read at construction.
	 */
	int margin = 2,rightLabelX=width;
	Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	public GameMIDletBDG midlet;
	public int style;
	
	public SoftKeyCanvas()
	{
		bottomOffset = 0;
	}

	public void setLabelColor( int color )
    {
		labelColor = color;
    }

	/**
	 * Raises the label line by this many pixels above bottomY.
	 */
	public void setBottomOffset( int xLabelRight )
	{
		this.bottomOffset = xLabelRight;
	}
	
	public void setMargins( int xLabelLeft, int xLabelRight )
    {
		margin = xLabelLeft;
		rightLabelX = xLabelRight;
    }

    /**
     * Inserts before the first command whose priority is strictly greater, so equal priorities
     * keep the order they were added in; e.g. with priorities 1 and 3, another 3 is appended after
     * them, while a 2 goes to index 1.
     */
    public void addCommand(Command cmd) 
    {
        int pri = cmd.getPriority(), n = commands.size(), i, insLoc=n;
        
        // check that the command doesn't exist already
        if( commands.contains(cmd) ) 
        	return;
        // find a spot for the new command
        for( i=0; i<n; i++ )
        {
        	if( ((Command)commands.elementAt(i)).getPriority() > pri )
            {
        		insLoc = i;
        		break;
            }
        }
        // insert the command
        commands.insertElementAt(cmd,insLoc);
    }

    public void removeCommand(Command cmd) 
    {
    	commands.removeElement(cmd);
    }

    public void setCommandListener(CommandListener l) 
    {
    	commandListener = l;
    }

    // handles the soft key codes -6 and -7;
    // this method will send the Command if it is found; true is returned 
    // if a command is dispatched; false is returned otherwise
    protected boolean handleKeyCode( int keyCode ) 
    {
        Command cmd;

        // With no commands neither key can match.
        if(commands.size()==0) return false;

        switch(keyCode) 
        {
            case -6:
                cmd = (Command)commands.elementAt(0);
                // The left key takes entry 0 if it is OK or SCREEN, otherwise entry 1 if that one
                // is.
                if( cmd.getCommandType() == Command.OK || cmd.getCommandType() == Command.SCREEN ) 
                {
                    dispatchCommand(cmd);
                    return true;
                }
                else if( commands.size() > 1 ) 
                {
                    cmd = (Command)commands.elementAt(1);
                    if( cmd.getCommandType() == Command.OK || cmd.getCommandType() == Command.SCREEN ) 
                    {
                        dispatchCommand(cmd);
                        return true;
                    }
                }
                break;
            case -7:
                // The right key looks at entry 1 first, then entry 0, for a type other than OK or
                // SCREEN; later entries are never used. Any other key code returns false.
                if( commands.size() > 1 ) 
                {
                    cmd = (Command)commands.elementAt(1);
                    if( cmd.getCommandType() != Command.OK && cmd.getCommandType() != Command.SCREEN ) 
                    {
                        dispatchCommand(cmd);
                        return true;
                    }
                }
                cmd = (Command)commands.elementAt(0);
                if( cmd.getCommandType() != Command.OK && cmd.getCommandType() != Command.SCREEN ) 
                {
                    dispatchCommand(cmd);
                    return true;
                }
        }
        
        return false;
    }

    // draws the labels of up to two commands at the bottom of the canvas
    protected void paintCommands(Graphics graphics) 
    {
        if( commands.size() > 0 )
        {
	        graphics.setColor(labelColor);
	        graphics.setFont(font);
	        // style 3 draws a black bar behind the labels
	        if( this.style == 3 )
	        {
	        	int prevColor = graphics.getColor();
	        	graphics.setColor(0x0);
		        graphics.fillRect(margin, bottomY-bottomOffset-2-14, width-margin-20, 16);
	        	graphics.setColor(prevColor);
	        }
	        
	        for( int l = 0; l< Math.min(commands.size(),2);l++)
            {
        		Command cmd = (Command)commands.elementAt(l);
		        // Labels sit 2 pixels above the offset bottom line, on the side that handleKeyCode
		        // assigns to each type.
		        if( cmd.getCommandType() == Command.OK || cmd.getCommandType() == Command.SCREEN )
		        	graphics.drawString(cmd.getLabel(), this.margin, bottomY-bottomOffset-2, Graphics.BOTTOM | Graphics.LEFT );
		        else
		        	graphics.drawString(cmd.getLabel(), this.rightLabelX , bottomY-bottomOffset-2, Graphics.BOTTOM | Graphics.RIGHT );
            }
        }
    }

    /**
     * Without a listener the command is dropped, although handleKeyCode still reports it as
     * handled.
     */
    void dispatchCommand(Command cmd) {
        if(commandListener != null) {
            commandListener.commandAction(cmd, this);
        }
    }
}
