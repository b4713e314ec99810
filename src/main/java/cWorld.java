/*
 * Holds one tile world and draws it in two forms. loadFromStream reads the per-cell grids: walk
 * tile, decor, flag and sprite layers. loadMission reads the mission's objects and their parsed
 * script tables, then centres the view on the hero. centerOn uses stepX and tileHeight, which only
 * loadFromStream sets, so loadFromStream must run first. Each frame, update advances all objects
 * and the camera, and paint redraws the cached isometric layer buffer only when needsRedraw is
 * set, then draws decor and objects on top. drawMap draws a separate top-down grid with icon
 * shapes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The view is a fixed 176 by 204 pixel area. 88 and 102, used throughout as the view centre, are
 * half of those two sizes.
 */
class cWorld
{

  interface TYPES_MINIMAP {}

  /**
   * Maps an object type to the icon code that drawObjectType and drawIcon switch on. Types 18 to
   * 21, 30, 33, 40, 41, 45 and any value outside 0..53 fall through and return -1, which matches
   * no drawing case, so such objects are drawn as nothing. Several types share a code: type 35
   * gives 6 like type 26, and types 46 to 53 all give 1.
   */
  private static byte mapTypeToIcon(int objType)
  {
    byte icon = -1; 
    
    switch (objType)
    {
      case 0: icon = 0; break;
      case 1: case 2: case 3: case 4: case 5:
      case 6: case 7: case 8: case 9: case 10:
        icon = 2; break;
      case 11: icon = 15; break;
      case 12: icon = 14; break;
      case 13: case 14: icon = 3; break;
      case 15: icon = 4; break;
      case 16: icon = 5; break;
      case 17: icon = 8; break;
      case 22: icon = 16; break;
      case 23: icon = 17; break;
      case 24: icon = 23; break;
      case 25: icon = 25; break;
      case 26: case 35: icon = 6; break;
      case 27: case 42: icon = 11; break;
      case 28: icon = 12; break;
      case 29: icon = 24; break;
      case 31: icon = 7; break;
      case 32: icon = 10; break;
      case 34: icon = 19; break;
      case 36: icon = 21; break;
      case 37: icon = 18; break;
      case 38: icon = 9; break;
      case 39: icon = 20; break;
      case 43: icon = 22; break;
      case 44: icon = 13; break;
      case 46: case 47: case 48: case 49:
      case 50: case 51: case 52: case 53:
        icon = 1; break;
    }
    
    return icon;
  }
  
  /**
   * Fills a triangle inset by a quarter tile on each side; the caller sets the colour. With tile
   * 10, halfTile is 5 and the inset is 2. Direction 0 gives (x+2,y+2),(x+8,y+2),(x+5,y+7),
   * pointing down. Direction 1 is the same triangle pointing up, 2 has its tip at (x+7,y+5)
   * pointing right, and 3 has its tip at (x+2,y+5) pointing left. Any other direction draws
   * nothing.
   */
  private static void drawArrow(Graphics g, byte dir, int x, int y, int tile)
  {
    int halfTile = tile >> 1;
    
    switch (dir)
    {
      case 0: g.fillTriangle(x + (halfTile >> 1), y + (halfTile >> 1), 
                             x + (tile - (halfTile >> 1)), y + (halfTile >> 1), 
                             x + halfTile, y + (halfTile + (halfTile >> 1))); break;
      case 1: g.fillTriangle(x + (halfTile >> 1), y + (halfTile + (halfTile >> 1)),  
                             x + (tile - (halfTile >> 1)), y + (halfTile + (halfTile >> 1)), 
                             x + halfTile, y + (halfTile >> 1)); break;
      case 2: g.fillTriangle(x + (halfTile >> 1), y + (halfTile >> 1), 
                             x + (halfTile >> 1),  y + (halfTile + (halfTile >> 1)), 
                             x + (halfTile + (halfTile >> 1)), y + halfTile); break;
      case 3: g.fillTriangle(x + (halfTile + (halfTile >> 1)), y + (halfTile >> 1), 
                             x + (halfTile + (halfTile >> 1)), y + (halfTile + (halfTile >> 1)), 
                             x + (halfTile >> 1), y + halfTile); break;
    }
  }
  
  /**
   * Draws every icon code from 0 to 21 at fixed pixel sizes, mostly inside a 10 pixel square,
   * rather than sizes scaled from a tile. Code 6 draws a 19 pixel wide bar and code 21 an 18 pixel
   * panel. Codes 22 to 25, which mapTypeToIcon can return, have no case here and draw nothing.
   * Each shape repeats the drawObjectType shape for the same code, without the state checks on an
   * object.
   */
  public static void drawIcon(Graphics g, byte type, int x, int y, int tile)
  {
    switch (type)
    {
      case 0: 
        g.setColor(0xFF0000); 
        g.fillRect(x, y, 10, 10); 
        
        g.setColor(0xFFFF00); 
        // A 10 pixel arrow in direction 0, so the fixed icon always points down.
        drawArrow(g, (byte)0, x, y, 10);
        break;
      case 1: 
        g.setColor(0x2C7614);
        g.fillRect(x, y, 10, 10); 
        
        g.setColor(0xCEE094); 
        drawArrow(g, (byte)0, x, y, 10);
        break;
      case 2: 
        g.setColor(0x000000); 
        g.fillRect(x, y, 10, 10); 
        
        g.setColor(0xFF0000); 
        drawArrow(g, (byte)0, x, y, 10);
        break;
      case 3: 
        g.setColor(0xFFFFFF); 
        g.drawRect(x, y, 3, 3); 
        g.drawLine(x + 5 - 2, y + 5 - 2, x + 5 - 2 + 2, y + 5 - 2 + 2); 
        g.drawLine(x + 5 - 2 + 2, y + 5 - 2 + 2, x + 5 - 2 + 2, y + 5 - 2 + 2); 
        break;
      case 4: 
        g.setColor(0xFF0000); 
        g.fillArc(x + 2, y + 2, 5, 5, 0, 360); 
        break;
      case 5: 
        g.setColor(0x0000FF); 
        g.fillArc(x + 2, y + 2, 5, 5, 0, 360); 
        break;
      case 6: 
        g.setColor(0x00FF00); 
        g.fillRect(x + 1, y + 5 - 1, 19, 2); 
        break;
      case 7: 
        g.setColor(0x940001);
        g.fillRect(x, y + 5, 2, 5); 
        g.fillRect(x + 2, y + 2, 2, 7); 
        g.fillRect(x + 5, y + 5, 2, 5); 
        g.fillRect(x + 2 + 5, y + 5 + 2, 2, 2); 
        break;
      case 8: 
        g.setColor(0xF02F38);
        g.fillRect(x, y + 5, 2, 5); 
        
        g.setColor(0xFFFF00); 
        g.fillRect(x + 2, y + 2, 2, 7); 
        
        g.setColor(0xF02F38);
        g.fillRect(x + 5, y + 5, 2, 5); 
        
        g.setColor(0xFFFF00); 
        g.fillRect(x + 2 + 5, y + 5 + 2, 2, 2); 
        break;
      case 9: 
        g.setColor(0xF02F38);
        g.drawRect(x + 1, y + 1, 5, 5);
        
        g.drawRect(x + 2, y, 1, 1); g.drawRect(x + 6, y + 2, 1, 1);
        g.drawRect(x + 4, y + 6, 1, 1); g.drawRect(x, y + 4, 1, 1);
        break;
      case 10: 
      case 17: 
        g.setColor(0xFFFFFF); 
        g.fillArc(x, y, 10, 10, 0, 360); 
        break;
      case 11: 
        g.setColor(0x000000); 
        g.fillArc(x + 2, y + 2, 5, 5, 0, 360); 
        break;
      case 12: 
        g.setColor(0x888888); 
        g.fillArc(x + 2, y + 2, 5, 5, 0, 360); 
        
        g.setColor(0x000000); 
        g.drawArc(x + 2, y + 2, 5, 5, 0, 360); 
        break;
      case 13: 
        g.setColor(0x2222FF);
        g.fillRect(x, y + 5, 2, 5); 
        
        g.setColor(0x6666FF); 
        g.fillRect(x + 2, y + 2, 2, 7); 
        
        g.setColor(0x2222FF);
        g.fillRect(x + 5, y + 5, 2, 5); 
        
        g.setColor(0x6666FF); 
        g.fillRect(x + 2 + 5, y + 5 + 2, 2, 2); 
        break;
      case 14: 
        g.setColor(0xFFFF00); 
        g.drawRect(x, y, 5, 5); 
        g.fillRect(x + 2, y + 2, 2, 2); 
        break;
      case 15: 
        g.setColor(0xFFFF00);
        g.drawLine(x + 10 - 2, y + 2, x + 2, y + 10 - 2);
        g.drawLine(x + 5, y + 2, x + 10 - 2, y + 5);
        break;
      case 16: 
        g.setColor(0x2222EE);
        g.fillArc(x + 2, y + 2, 5, 5, 0, 360); 
        break;
      case 18: 
        g.setColor(0x940001);
        g.fillRect(x, y, 10, 10); 
        
        g.setColor(0x000000); 
        g.fillRect(x + 2, y, 1, 10); g.fillRect(x + 5 + 2, y, 1, 10);
        break;
      case 19: 
        g.setColor(0x940001);
        g.fillRect(x + 2, y + 5 + 1, 5, 4); 
        g.fillRect(x, y + 5 + 2, 10, 2); 
        g.fillRect(x + 5, y + 2, 1, 8); 
        break;
      case 20: 
        g.setColor(0xF02F38);
        g.fillRect(x + 1, y + 1, 5, 5);
        
        g.drawRect(x + 2, y, 1, 1); g.drawRect(x + 6, y + 2, 1, 1);
        g.drawRect(x + 4, y + 6, 1, 1); g.drawRect(x, y + 4, 1, 1);
        break;
      case 21: 
        g.setColor(0x5486C9); 
        g.fillRect(x + 1, y + 1, 18, 18); 
        
        g.setColor(0x000000); 
        g.drawRect(x + 1, y + 1, 18, 18); 
        
        g.setColor(0x940001);
        g.fillRect(x + 2, y + 2, 16, 16); 
        
        g.setColor(0x000000); 
        
        g.fillRect(x + 2, y + 5, 16, 1); g.fillRect(x + 2, y + 10, 16, 1);
        g.fillRect(x + 2, y + 15, 16, 1); g.fillRect(x + 10, y + 2, 1, 16);
        break;
    }
  }
  
  /**
   * Draws one minimap shape at pixel (x, y), with sizes derived from tile so the shape scales with
   * the grid. Most cases first check mo.action != -1 and draw nothing for an object whose action
   * is -1. Cases 6, 22, 23 and 24 also read switchState for colour and direction for orientation.
   * Wide codes (6, 18, 21, 23, 24) spill into neighbouring cells, which drawMap accounts for by
   * skipping those cells' fills. An icon of -1 matches no case.
   */
  private void drawObjectType(Graphics g, cObject mo, byte objType, int x, int y, int tile)
  {
    // Worked sizes for tile 10: halfTile 5, doubleTile 20, fifthTile 2. Many shapes also use
    // halfTile >> 1, a quarter tile, as an inset.
    int halfTile = tile >> 1;
    int doubleTile = tile << 1;
    int fifthTile = tile / 5;
    
    switch (objType)
    {
      case 0: 
      {
        Point2D pos = new Point2D();
          
        // Converts the hero's cell to pixels the same way drawMap converts each cell and adds
        // cGame.originX/originY, so the comparison below matches only the cell drawMap is drawing
        // the hero on.
        pos.setXY(cGame.world.hero.position.x * tile, 
                cGame.world.hero.position.y * tile);
        
        Point2D p = toScreen(pos);
          
        // only the cell the hero stands on is marked
        if (p.x + cGame.originX != x || 
            p.y + cGame.originY != y) break;
        
        g.setColor(0xFF0000); 
        g.fillRect(x, y, tile, tile); 
        
        g.setColor(0xFFFF00); 
        drawArrow(g, mo.direction, x, y, tile);
        break;
      }
      case 1: 
        // Type-1 icons additionally need active == 1, so an inactive object of this kind is
        // skipped even while its action is live.
        if (mo.action != -1 && 
            mo.active == 1) { 
          g.setColor(0x2C7614);
          g.fillRect(x, y, tile, tile); 
          
          g.setColor(0xCEE094); 
          drawArrow(g, mo.direction, x, y, tile);
        }
        break;
      case 2: 
        if (mo.action != -1) {
          g.setColor(0x000000); 
          g.fillRect(x, y, tile, tile); 
          
          g.setColor(0xFF0000); 
          drawArrow(g, mo.direction, x, y, tile);
        }
        break;
      case 3: 
        if (mo.action != -1) {
          g.setColor(0xFFFFFF); 
          // With tile 16: halfTile is 8, its quarter is 4, and halfTile >> 3 is 1. This draws a 4
          // by 4 box at the cell corner, a line from (x+4,y+4) to (x+8,y+8), and a short tick from
          // (x+8,y+8) to (x+9,y+7).
          g.drawRect(x, y, halfTile - (halfTile >> 1), halfTile - (halfTile >> 1)); 
          g.drawLine(x + halfTile - (halfTile >> 1), y + halfTile - (halfTile >> 1), 
                     x + halfTile - (halfTile >> 1) + (halfTile >> 1),      y + halfTile - (halfTile >> 1) + (halfTile >> 1)); 
          g.drawLine(x + halfTile - (halfTile >> 1) + (halfTile >> 1),      y + halfTile - (halfTile >> 1) + (halfTile >> 1), 
                     x + halfTile - (halfTile >> 1) + (halfTile >> 1) + (halfTile >> 3), y + halfTile - (halfTile >> 1) + (halfTile >> 1) - (halfTile >> 3)); 
        }
        break;
      case 4: 
        if (mo.action != -1) {
          g.setColor(0xFF0000); 
          // A circle of diameter halfTile inset by a quarter tile, so it sits centred. With tile
          // 16 it starts at x+4 and is 8 wide, ending at x+12.
          g.fillArc(x + (halfTile >> 1), y + (halfTile >> 1), halfTile, halfTile, 0, 360); 
        }
        break;
      case 5: 
        if (mo.action != -1) {
          g.setColor(0x0000FF); 
          g.fillArc(x + (halfTile >> 1), y + (halfTile >> 1), halfTile, halfTile, 0, 360); 
        }
        break;
      case 6: 
        // switchState 0 draws green and 1 draws red. Any other value keeps the colour left by the
        // previous draw.
        if (mo.switchState == 0) {
          g.setColor(0x00FF00); 
        } else if (mo.switchState == 1) {
          g.setColor(0xFF0000); 
        }
        
        // Direction 0 draws a vertical bar and direction 1 a horizontal one. The bar is fifthTile
        // thick, centred on the cell, and 2*tile-1 long, reaching through the next cell down or
        // right. With tile 10 the vertical bar is at x+4, 2 wide and 19 tall. Other directions
        // draw nothing.
        if (mo.direction == 0) {
          g.fillRect(x + halfTile - (fifthTile >> 1), y + 1, 
                     fifthTile, (tile << 1) - 1);
        } else if (mo.direction == 1) {
          g.fillRect(x + 1, y + halfTile - (fifthTile >> 1), 
                     (tile << 1) - 1, fifthTile);
        }
        break;
      case 7: 
        if (mo.action != -1) {
          g.setColor(0x940001);
          // Four bars form a stepped shape. With tile 16 (halfTile 8, quarter 4) they are
          // (x,y+8,4,8), (x+4,y+4,4,12), (x+8,y+8,4,8) and (x+12,y+12,4,4).
          g.fillRect(x, y + halfTile, halfTile >> 1, halfTile); 
          g.fillRect(x + (halfTile >> 1), y + (halfTile >> 1), halfTile >> 1, halfTile + (halfTile >> 1)); 
          g.fillRect(x + halfTile, y + halfTile, halfTile >> 1, halfTile); 
          g.fillRect(x + (halfTile >> 1) + halfTile, y + halfTile + (halfTile >> 1), halfTile >> 1, halfTile >> 1); 
        }
        break;
      case 8: 
        if (mo.action != -1) {
          // Same four bars as case 7 in two alternating colours. Each setColor pair is swapped by
          // blinkOn, so the whole pattern inverts whenever blinkOn toggles.
          if (mo.blinkOn) g.setColor(0xF02F38); else g.setColor(0xFFFF00);
          
          g.fillRect(x, y + halfTile, halfTile >> 1, halfTile); 
          
          if (mo.blinkOn) g.setColor(0xFFFF00); else g.setColor(0xF02F38);
          
          g.fillRect(x + (halfTile >> 1), y + (halfTile >> 1), halfTile >> 1, 
                     halfTile + (halfTile >> 1)); 
          
          if (mo.blinkOn) g.setColor(0xF02F38); else g.setColor(0xFFFF00);
          
          g.fillRect(x + halfTile, y + halfTile, halfTile >> 1, halfTile); 
          
          if (mo.blinkOn) g.setColor(0xFFFF00); else g.setColor(0xF02F38);
          
          g.fillRect(x + (halfTile >> 1) + halfTile, y + halfTile + (halfTile >> 1), halfTile >> 1, halfTile >> 1); 
        }
        break;
      case 9: 
      {
        g.setColor(0xF02F38);
        // q is a sixth of a tile, rounded down. The outline is 5q wide at (q,q), plus four q-sized
        // boxes at (2q,0), (6q,2q), (4q,6q) and (0,4q), one on each side. With tile 12, q is 2 and
        // the outline spans x+2 to x+12.
        int q = tile / 6;
        g.drawRect(x + q, y + q, q * 5, q * 5);
        
        g.drawRect(x + q * 2, y, q, q); g.drawRect(x + q * 6, y + q * 2, q, q);
        g.drawRect(x + q * 4, y + q * 6, q, q); g.drawRect(x, y + q * 4, q, q);
        break;
      }
      case 10: 
      case 17: 
        g.setColor(0xFFFFFF); g.fillArc(x, y, tile, tile, 0, 360); break;
      case 11: 
        g.setColor(0x000000); 
        g.fillArc(x + (halfTile >> 1), y + (halfTile >> 1), halfTile, halfTile, 0, 360); 
        break;
      case 12: 
        g.setColor(0x888888); 
        g.fillArc(x + (halfTile >> 1), y + (halfTile >> 1), halfTile, halfTile, 0, 360); 
        
        g.setColor(0x000000); 
        g.drawArc(x + (halfTile >> 1), y + (halfTile >> 1), halfTile, halfTile, 0, 360); 
        break;
      case 13: 
        // Cases 13 and 14 also need markerVisible, so a live object with its marker hidden draws
        // nothing here.
        if (mo.action != -1 && 
            mo.markerVisible) {
          if (mo.blinkOn) g.setColor(0x2222FF); else g.setColor(0x6666FF);
          
          g.fillRect(x, y + halfTile, halfTile >> 1, halfTile); 
          
          if (mo.blinkOn) g.setColor(0x6666FF); else g.setColor(0x2222FF);
          
          g.fillRect(x + (halfTile >> 1), y + (halfTile >> 1), halfTile >> 1, 
                     halfTile + (halfTile >> 1)); 
          
          if (mo.blinkOn) g.setColor(0x2222FF); else g.setColor(0x6666FF);
          
          g.fillRect(x + halfTile, y + halfTile, halfTile >> 1, halfTile); 
          
          if (mo.blinkOn) g.setColor(0x6666FF); else g.setColor(0x2222FF);
          
          g.fillRect(x + (halfTile >> 1) + halfTile, y + halfTile + (halfTile >> 1), halfTile >> 1, halfTile >> 1); 
        }
        break;
      case 14: 
        if (mo.action != -1 && mo.markerVisible) {
          g.setColor(0xFFFF00); 
          g.drawRect(x, y, halfTile, halfTile); 
          g.fillRect(x + (halfTile >> 1), y + (halfTile >> 1), halfTile >> 1, halfTile >> 1); 
        }
        break;
      case 15: 
        if (mo.action != -1) {
          g.setColor(0xFFFF00);
          g.drawLine(x + tile - 2, y + 2, x + 2, y + tile - 2);
          g.drawLine(x + halfTile, y + 2, x + tile - 2, y + halfTile);
        }
        break;
      case 16: 
        g.setColor(0x2222EE);
        g.fillArc(x + (halfTile >> 1), y + (halfTile >> 1), halfTile, halfTile, 0, 360); 
        break;
      case 18: 
      {
        g.setColor(0x940001);
        int q = tile / 6;
        // Direction 0 extends downward and direction 1 rightward. Each draws two black stripes q
        // thick, centred on the quarter and three-quarter lines of the cell. With tile 12 (q 2,
        // quarter 3), vertical stripes start at x+2 and x+8.
        if (mo.direction == 0) {
          if (mo.switchState == 0) {
            // switchState 0 covers three tiles along the direction, and any other value covers a
            // single tile.
            g.fillRect(x, y, tile, tile * 3); 
            
            g.setColor(0x000000);
            g.fillRect(x + (halfTile >> 1) - (q >> 1), y, q, tile * 3); 
            
            g.fillRect(x + halfTile + (halfTile >> 1) - (q >> 1), y, q, tile * 3); 
          } else {
            g.fillRect(x, y, tile, tile); 
            
            g.setColor(0x000000); 
            g.fillRect(x + (halfTile >> 1) - (q >> 1), y, q, tile); 
            
            g.fillRect(x + halfTile + (halfTile >> 1) - (q >> 1), y, q, tile); 
          }
        }
        if (mo.direction == 1) {
          if (mo.switchState == 0) {
            g.fillRect(x, y, tile * 3, tile); 
            
            g.setColor(0x000000); 
            g.fillRect(x, y + (halfTile >> 1) - (q >> 1), tile * 3, q); 
            
            g.fillRect(x, y + halfTile + (halfTile >> 1) - (q >> 1), tile * 3, q); 
          } else {
            g.fillRect(x, y, tile, tile); 
            
            g.setColor(0x000000); 
            g.fillRect(x, y + (halfTile >> 1) - (q >> 1), tile, q); 
            
            g.fillRect(x, y + halfTile + (halfTile >> 1) - (q >> 1), tile, q); 
          }
        }
        break;
      }
      case 19: 
      {
        g.setColor(0x940001);
        // q here is an eighth of a tile and sets the stem width. With tile 16 (q 2, halfTile 8)
        // the base is (x+4,y+10,8,6), the cross bar (x,y+12,16,4) and the stem (x+7,y+4,2,12).
        int q = tile >> 3;
        g.fillRect(x + (halfTile >> 1), y + halfTile + (halfTile / 4), halfTile, halfTile - (halfTile / 4)); 
        g.fillRect(x, y + halfTile + (halfTile >> 1), tile, halfTile >> 1); 
        g.fillRect(x + halfTile - (q >> 1), y + (halfTile >> 1), q, tile - (halfTile >> 1)); 
        break;
      }
      case 20: 
      {
        g.setColor(0xF02F38);
        int q = tile / 6;
        g.fillRect(x + q, y + q, q * 5, q * 5);
        
        g.drawRect(x + q * 2, y, q, q); g.drawRect(x + q * 6, y + q * 2, q, q);
        g.drawRect(x + q * 4, y + q * 6, q, q); g.drawRect(x, y + q * 4, q, q);
        break;
      }
      case 21: 
      {
        // Covers a 2 by 2 block of cells starting at this one. With tile 10 this gives the fixed
        // drawIcon code 21 geometry exactly. The blue fill is at x+1 and 18 wide, the red inner
        // square is at x+2 and 16 wide (20-5+1), the horizontal lines are at y+5, y+10 and y+15
        // with q 1, and the vertical line is at x+10.
        g.setColor(0x5486C9); 
        g.fillRect(x + 1, y + 1, doubleTile - 2, doubleTile - 2); 
        
        g.setColor(0x000000); 
        g.drawRect(x + 1, y + 1, doubleTile - 2, doubleTile - 2); 
        
        g.setColor(0x940001);
        g.fillRect(x + (halfTile >> 1), y + (halfTile >> 1), doubleTile - halfTile + 1, doubleTile - halfTile + 1); 
        
        g.setColor(0x000000); 
        int q = tile / 6;
        g.fillRect(x + (halfTile >> 1), y + halfTile - (q >> 1), doubleTile - halfTile + 1, q);
        g.fillRect(x + (halfTile >> 1), y + tile - (q >> 1), doubleTile - halfTile + 1, q);
        g.fillRect(x + (halfTile >> 1), y + (tile + halfTile) - (q >> 1), doubleTile - halfTile + 1, q);
        g.fillRect(x + tile - (q >> 1), y + (halfTile >> 1), q, doubleTile - halfTile + 1);
        break;
      }
      case 22: 
        if (mo.switchState == 0) {
          g.setColor(0x00FF00);
        } else if (mo.switchState == 1) {
          g.setColor(0xFF0000); 
        }
        
        if (mo.direction == 0) {
          // halfTile << 1 equals tile for even tiles and tile-1 for odd ones. Direction 0 runs up
          // and right inside the cell. Direction 1 runs from the lower-left corner up and left
          // into the cell to the left.
          g.drawLine(x, y + (halfTile << 1), x + (halfTile << 1), y);
        } else if (mo.direction == 1) {
          g.drawLine(x, y + (halfTile << 1), x - (halfTile << 1), y);
        }
        break;
      case 23: 
        if (mo.switchState == 0) {
          g.setColor(0x00FF00);
        } else if (mo.switchState == 1) {
          g.setColor(0xFF0000); 
        }
        
        // Same bar as case 6 with the directions swapped: here 1 is vertical and 0 horizontal.
        if (mo.direction == 1) {
          g.fillRect(x + halfTile - (fifthTile >> 1), y + 1, 
                     fifthTile, (tile << 1) - 1);
        } else if (mo.direction == 0) {
          g.fillRect(x + 1, y + halfTile - (fifthTile >> 1), 
                     (tile << 1) - 1, fifthTile);
        }
        break;
      case 24: 
        if (mo.switchState == 0) {
          g.setColor(0x00FF00);
        } else if (mo.switchState == 1) {
          g.setColor(0xFF0000); 
        }
        
        // The bar spans three cells centred on this one, from one tile before to one after:
        // 3*tile-1 pixels starting at tile-1 before the cell. With tile 10 a vertical bar runs
        // from y-9 to y+20.
        if (mo.direction == 0) {
          g.fillRect(x + halfTile - (fifthTile >> 1), y - tile + 1, 
                     fifthTile, tile * 3 - 1);
        } else if (mo.direction == 1) {
          g.fillRect(x - tile + 1, y + halfTile - (fifthTile >> 1), 
                     tile * 3 - 1, fifthTile);
        }
        break;
      case 25: 
        // Unlike most cases this ignores action, so the outline shows whenever markerVisible is
        // set.
        if (mo.markerVisible) {
          g.setColor(0xFFFFFF); 
          g.drawRect(x, y, tile, tile); 
        }
        break;
    }
  }
  
  boolean finished;
  
  /**
   * objects[0, fixedCount) form the group that countObjectsAt, getObjectIndicesAt and the
   * fixedOnly scans of resolveObjectAt use. loadMission sets it to the position of the first
   * object whose alert byte is -1, or to the object count when there is none.
   */
  private short fixedCount;
  
  /**
   * True when loadMission found a -1 alert byte, that is when objects exist past fixedCount. paint
   * draws that second group only when this is set.
   */
  private boolean hasExtras;
  
  /**
   * While set, update skips the camera and timer bookkeeping (objects still update), and paint
   * shows the text-entry panel instead of the map.
   */
  boolean menuOpen;
  
  /**
   * Position in objects of the object the camera follows. update returns it to the hero once the
   * followed object's action becomes -1.
   */
  short selectedIndex;
  
  cObject hero;
  
  cObject[] objects;
  
  /**
   * Rows of six shorts built by initSlots. checkSlot compares columns 0 and 1 with a cell's x and
   * y.
   */
  public short[][] slotTable;
  
  public short slotCount;
  
  /**
   * Walk grid indexed [x][y]: 0 is open and 1 is blocked, as read by isBlocked and drawMap.
   */
  byte[][] tiles;
  
  /**
   * Decor image selector per cell. 0 means none, and paint picks worldResources[worldId][|k|+1]. A
   * positive value aligns the image's bottom with the tile bottom; a negative one aligns its top
   * with the tile top.
   */
  byte[][] decor;
  
  /**
   * Per-cell object marker. Byte.MAX_VALUE asks paint and drawMap to draw the objects on that
   * cell, and -1 is the idle value. paint's last pass resets it to -1 after drawing.
   */
  byte[][] tileFlags;
  
  /**
   * Per-cell sprite stack [x][y][layer]. Each byte is a frame number plus one, so 0 is an empty
   * layer.
   */
  byte[][][] layers;
  
  byte worldId;
  
  /**
   * Width and height are cast to byte on load, so only maps of at most 127 cells per side keep
   * positive sizes.
   */
  byte width;
  
  byte height;
  
  private byte layerCount;
  
  byte tileWidth;
  
  byte tileHeight;
  
  /**
   * Half a tile: the pixel step between neighbouring cells in the isometric layout, 16 across and
   * 8 down for 32 by 16 tiles.
   */
  byte stepX;
  
  byte stepY;
  
  /**
   * log2 of the tile size. paint shifts by shiftX - 1 and shiftY - 1 to multiply cell indices by
   * stepX and stepY.
   */
  private byte shiftX;
  
  private byte shiftY;
  
  private short originX;
  
  private short originY;
  
  /**
   * Cell at the centre of the square paint walks, 11 cells each way unless viewRadius is set.
   */
  Point2D viewCenter;
  
  /**
   * Pixel offset of the followed object inside its cell, copied each update. It shifts the cached
   * buffer and the overlays, so sub-cell motion needs no buffer rebuild.
   */
  Point2D drawOffset;
  
  /**
   * Screen pixel position that cell (0,0) would take, computed by centerOn. Cell (i,j) is drawn at
   * mapOrigin + ((i-j)*stepX, (i+j)*stepY).
   */
  Point2D mapOrigin;
  
  private byte offsetX;
  
  private byte offsetY;
  
  /**
   * A pan queued by setPendingOffset. update copies it into offsetX/offsetY and adds it to
   * mapOrigin once, on the next unpaused frame.
   */
  private byte pendingOffsetX;
  
  private byte pendingOffsetY;
  
  /**
   * -1 means the default radius of 11. update resets it each frame, trySelect raises it to the
   * best score seen, and paint then uses that value as the half-size of the drawn square.
   */
  private byte viewRadius;
  
  private boolean moveQueued;
  
  boolean paused;
  
  boolean enabled;
  
  short[] slots;
  
  /**
   * While positive, update subtracts each frame's milliseconds from it and discards queued keys,
   * so input is ignored until it runs out. -1 is the idle start value.
   */
  short timer;
  
  /**
   * Set by loadFromStream and centerOn. paint rebuilds the layer buffer only when it is set, then
   * clears it.
   */
  boolean needsRedraw;
  
  /**
   * With -1 any object may take the camera in trySelect. Otherwise only the object with this
   * position can.
   */
  short lastTargetId;
  
  short pendingId;
  
  boolean moved;
  
  /**
   * Shown in the menu panel. It must be non-null before menuOpen is set, since paint calls its
   * length.
   */
  String inputText;
  
  byte phase;
  
  /**
   * Pixel scroll of the minimap. toScreen subtracts it, and drawMap derives its first cell from
   * it.
   */
  Point2D scroll;
  
  /**
   * Sets -1 sentinels for "none" in selection, target, radius, timer and all ten slots. The map
   * arrays and objects stay null until loadFromStream and loadMission run.
   */
  cWorld(int world)
  {
    this.enabled = true;
    this.worldId = (byte)world;
    this.moved = false;
    this.selectedIndex = 0;
    this.viewRadius = -1;
    this.lastTargetId = -1;
    this.pendingId = -1;
    this.finished = false;
    this.timer = -1;
    this.paused = false;
    this.scroll = new Point2D();
    this.hasExtras = false;
    this.slots = new short[10];
    for (int i = 0; i < this.slots.length; i++) {
      this.slots[i] = -1;
    }
    this.viewCenter = new Point2D();
    this.drawOffset = new Point2D();
    this.mapOrigin = new Point2D();
    this.phase = 0;
    
    initSlots();
  }
  
  final void loadFromStream(InputStream in)
    throws IOException
  {
    // Stream layout: a name-length byte; when it is non-zero, a 32-bit value followed by that many
    // name bytes, which are skipped. Then width, height and two more shorts that are read and
    // dropped, a layer count byte, and the cell data.
    int nameLen = in.read() & 0xFF;
    // Stays -1 without a name block. -crcName is then 1, so the check below clears every decor
    // byte equal to 1.
    int crcName = -1;
    if (nameLen > 0)
    {
      crcName = cGame.readInt32(in);
      for (int j = 0; j < nameLen; j++) {
        in.read();
      }
    }
    this.width = (byte)cGame.readShort(in);
    this.height = (byte)cGame.readShort(in);
    cGame.readShort(in);
    cGame.readShort(in);
    // Tile size is fixed at 32 by 16 whatever the stream holds, so the switches below always give
    // shiftX 5 and shiftY 4. Sizes other than 8, 16, 32 and 64 would leave the shifts unchanged.
    this.tileWidth = 32;
    this.tileHeight = 16;
    this.stepX = ((byte)(this.tileWidth / 2));
    this.stepY = ((byte)(this.tileHeight / 2));
    this.layerCount = ((byte)(in.read() & 0xFF));
    switch (this.tileWidth)
    {
    case 8: 
      this.shiftX = 3; break;
    case 16: 
      this.shiftX = 4; break;
    case 32: 
      this.shiftX = 5; break;
    case 64: 
      this.shiftX = 6; break;
    }
    switch (this.tileHeight)
    {
    case 8: 
      this.shiftY = 3; break;
    case 16: 
      this.shiftY = 4; break;
    case 32: 
      this.shiftY = 5; break;
    case 64: 
      this.shiftY = 6; break;
    }
    this.originX = 88;
    this.originY = 102;
    
    // Grids are allocated [width][height] and indexed [x][y]. Cells are read column by column: x
    // outer, y inner, with a tile byte, a decor byte, then layerCount layer bytes each.
    this.tiles = new byte[this.width][this.height];
    this.decor = new byte[this.width][this.height];
    this.tileFlags = new byte[this.width][this.height];
    
    this.layers = new byte[this.width][this.height][this.layerCount];
    for (int l = 0; l < this.width; l++) {
      for (int m = 0; m < this.height; m++)
      {
        this.tiles[l][m] = ((byte)(in.read() & 0xFF));
        this.decor[l][m] = ((byte)(in.read() & 0xFF));
        if (this.decor[l][m] == -crcName) {
          this.decor[l][m] = 0;
        }
        // Bytes from 128 to 255 become negative after the cast and are shifted by the world's
        // first worldResources entry.
        if (this.decor[l][m] < 0) {
          this.decor[l][m] = ((byte)(this.decor[l][m] + Define.worldResources[cGame.worldId][0]));
        }
        // Cells start with no object marker.
        this.tileFlags[l][m] = -1;
        for (int k = 0; k < this.layerCount; k++) {
          this.layers[l][m][k] = ((byte)(in.read() & 0xFF));
        }
      }
    }
    this.needsRedraw = true;
  }
  
  // Entries are separated by "&#&"; each holds an id before "_" and
  // comma-terminated values after ";".
  private static void parseScriptA(cObject o, String source)
  {
    String rest = source;
    
    Vector entries = new Vector();
    try
    {
      // Each entry must end with "&#&". For the last piece, indexOf returns -1, substring throws,
      // and the outer catch ends parsing while keeping the entries already collected.
      for (; !rest.equals(""); rest = rest.substring(rest.indexOf("&#&") + "&#&".length(), rest.length()))
      {
        String item = rest.substring(0, rest.indexOf("&#&"));
        
        Vector ints = new Vector();
        
        String id;
        // Drops one leading '0' from the id, so "016" becomes "16".
        if ((id = item.substring(0, item.indexOf("_"))).substring(0, 1).equals("0")) {
          id = id.substring(1, id.length());
        }
        ints.addElement(new String(id));
        
        // Only text after the first ';' is read as values; the part between '_' and ';' is
        // skipped. Example: "05_x;3,7,&#&" gives the row {5, 3, 7}.
        String values = item.substring(item.indexOf(";") + ";".length(), item.length());
        try
        {
          // Each value must be followed by a comma. Text after the last comma makes indexOf return
          // -1, and the inner catch keeps the values gathered so far for that entry.
          for (; !values.equals(""); values = values.substring(values.indexOf(",") + 1, values.length())) {
            ints.addElement(new String(values.substring(0, values.indexOf(","))));
          }
        }
        catch (Exception e) {}
        entries.addElement(ints);
      }
    }
    catch (Exception e) {}
    o.scriptA = new short[entries.size()][];
    for (int i = 0; i < entries.size(); i++)
    {
      Vector ints = (Vector)entries.elementAt(i);
      o.scriptA[i] = new short[ints.size()];
      for (int j = 0; j < ints.size(); j++) {
        if (j != 0)
        {
          // Element 0 holds the already parsed id, so entries with id 16 are handled here.
          switch (o.scriptA[i][0])
          {
          case 16: 
            if (j == 1)
            {
              // For id 16 the first value is a password, not a number. The first '!' becomes a
              // space and the result is upper-cased, so "open!door" becomes "OPEN DOOR", and a -1
              // is stored in its slot. Any other non-numeric value makes Integer.parseInt throw
              // out of this method.
              o.password = new String((String)ints.elementAt(j));
              if (o.password.indexOf("!") != -1) {
                o.password = (o.password.substring(0, o.password.indexOf("!")) + " " + o.password.substring(o.password.indexOf("!") + 1, o.password.length()));
              }
              o.password = o.password.toUpperCase();
              
              o.scriptA[i][j] = -1;
              continue;
            }
            o.scriptA[i][j] = ((short)Integer.parseInt((String)ints.elementAt(j)));
            continue;
          default: 
            break;
          }
        }
        o.scriptA[i][j] = ((short)Integer.parseInt((String)ints.elementAt(j)));
      }
    }
  }
  
  private static void parseScriptB(cObject o, String source)
  {
    String rest = source;
    
    Vector entries = new Vector();
    try
    {
      for (; !rest.equals(""); rest = rest.substring(rest.indexOf("&#&") + "&#&".length(), rest.length()))
      {
        String item = rest.substring(0, rest.indexOf("&#&"));
        
        Vector ints = new Vector();
        
        String id;
        if ((id = item.substring(0, item.indexOf("_"))).substring(0, 1).equals("0")) {
          id = id.substring(1, id.length());
        }
        ints.addElement(new String(id));
        
        String values = item.substring(item.indexOf(";") + ";".length(), item.length());
        try
        {
          for (; !values.equals(""); values = values.substring(values.indexOf(",") + 1, values.length())) {
            ints.addElement(new String(values.substring(0, values.indexOf(","))));
          }
        }
        catch (Exception e) {}
        entries.addElement(ints);
      }
    }
    catch (Exception e) {}
    // Same format and password handling as parseScriptA. Because loadMission calls this second,
    // a password found here overwrites one from the scriptA string.
    o.scriptB = new short[entries.size()][];
    for (int i = 0; i < entries.size(); i++)
    {
      Vector ints = (Vector)entries.elementAt(i);
      o.scriptB[i] = new short[ints.size()];
      for (int j = 0; j < ints.size(); j++) {
        if (j != 0)
        {
          switch (o.scriptB[i][0])
          {
          case 16: 
            if (j == 1)
            {
              o.password = new String((String)ints.elementAt(j));
              if (o.password.indexOf("!") != -1) {
                o.password = (o.password.substring(0, o.password.indexOf("!")) + " " + o.password.substring(o.password.indexOf("!") + 1, o.password.length()));
              }
              o.password = o.password.toUpperCase();
              
              o.scriptB[i][j] = -1;
              continue;
            }
            o.scriptB[i][j] = ((short)Integer.parseInt((String)ints.elementAt(j)));
            continue;
          default: 
            break;
          }
        }
        o.scriptB[i][j] = ((short)Integer.parseInt((String)ints.elementAt(j)));
      }
    }
  }
  
  final void loadMission(int missionIndex)
    throws IOException
  {
    // The header holds missionCount four-byte entries plus four more bytes. Mission n begins
    // missionData[n-1] bytes past the first mission. For example, with 5 missions mission 0 starts
    // after 24 bytes.
    InputStream in = "/res/missions.bin".getClass().getResourceAsStream("/res/missions.bin");
    if (missionIndex == 0) {
      in.skip((cGame.missionCount << 2) + 4);
    } else {
      in.skip((cGame.missionCount << 2) + 4 + cGame.missionData[(missionIndex - 1)]);
    }
    // Reset so that fixedCount is worked out again for this mission.
    this.hasExtras = false;
    DataInputStream inputStream = new DataInputStream(in);
    // Per object: id, type, x, y (shorts and bytes in that order), min, max, alert byte,
    // direction, an unused short, the scriptA UTF, an unused short, and the scriptB UTF. The order
    // must match the file exactly.
    short objectCount = inputStream.readShort();
    this.objects = new cObject[objectCount];
    for (int i = 0; i < objectCount; i++)
    {
      short objectId = inputStream.readShort();
      byte objectType = inputStream.readByte();
      short initialPosX = inputStream.readShort();
      short initialPosY = inputStream.readShort();
      byte pos_min = inputStream.readByte();
      byte pos_max = inputStream.readByte();
      byte alertDistance;
      // Only the first -1 alert byte is considered: the objects before it are the fixed ones. If
      // there is none, fixedCount covers every object.
      if (((alertDistance = inputStream.readByte()) == -1) && (!this.hasExtras))
      {
        this.fixedCount = ((short)i);
        this.hasExtras = true;
      }
      byte direction = inputStream.readByte();
      inputStream.readShort();
      
      String scriptAText = inputStream.readUTF();
      inputStream.readShort();
      
      String scriptBText = inputStream.readUTF();
      
      this.objects[i] = new cObject(objectId, objectType, initialPosX, initialPosY, direction, objectType, 
        pos_min, pos_max, alertDistance, (byte)-1);
      
      parseScriptA(this.objects[i], scriptAText);
      parseScriptB(this.objects[i], scriptBText);
      // The type-0 object becomes the hero, and the last one wins if there are several. A mission
      // needs at least one, because centerOn(this.hero) below dereferences it.
      switch (objectType)
      {
      case 0: 
        this.hero = this.objects[i];
        break;
      }
    }
    if (!this.hasExtras) {
      this.fixedCount = objectCount;
    }
    centerOn(this.hero);
    
    in.close();
    System.gc();
  }
  
  final void centerOn(cObject o)
  {
    // Resets drawOffset and recomputes mapOrigin so the given object's cell lands at the view
    // centre. The start is (88-stepX, 102-stepY). Each x step moves mapOrigin by (-stepX, -8) and
    // each y step by (+stepX, -8). For cell (2,1) with 32 by 16 tiles: (72,94), then (40,78), then
    // (56,70). Cell (2,1) is then drawn at (56+16, 70+24), which is (72,94), centred horizontally
    // at 88.
    this.viewCenter.copyFrom(o.position);
    this.drawOffset.setXY(0, 0);
    this.mapOrigin.x = ((short)(88 - this.stepX));
    this.mapOrigin.y = ((short)(102 - this.stepY));
    for (int i = 0; i < o.position.x; i++)
    {
      this.mapOrigin.x = ((short)(this.mapOrigin.x - this.stepX));
      this.mapOrigin.y = ((short)(this.mapOrigin.y - (this.tileHeight >> 1)));
    }
    for (int i = 0; i < o.position.y; i++)
    {
      this.mapOrigin.y = ((short)(this.mapOrigin.y - (this.tileHeight >> 1)));
      this.mapOrigin.x = ((short)(this.mapOrigin.x + this.stepX));
    }
    this.needsRedraw = true;
  }
  
  final void setPendingOffset(int x, int y)
  {
    // Values are truncated to byte, so only shifts in -128..127 survive. The pan is applied by
    // update on the next frame that is not paused.
    this.pendingOffsetX = ((byte)x);
    this.pendingOffsetY = ((byte)y);
    this.moveQueued = true;
  }
  
  final int countObjectsAt(int tileX, int tileY, int exclude)
  {
    // Counts objects in the fixed group on the cell whose behavior is not -1, skipping the array
    // position given as exclude.
    int count = 0;
    cObject o;
    for (int i = 0; i < this.fixedCount; i++) {
      if ((exclude != i) && (
      
        (o = this.objects[i]).behavior != -1) && (tileX == o.position.x) && (tileY == o.position.y)) {
        count++;
      }
    }
    
    return count;
  }
  
  final int[] getObjectIndicesAt(int tileX, int tileY, int exclude)
  {
    cObject o = null;
    int[] indices = null;
    int count;
    // Returns null when the cell holds no matching object. The filter below must stay identical to
    // countObjectsAt, or the array size and the number of writes would differ.
    if ((count = countObjectsAt(tileX, tileY, exclude)) > 0)
    {
      indices = new int[count];
    }
    for (int i = 0; i < this.fixedCount; i++) {
      if (((o = this.objects[i]).behavior != -1) && 
        (i != exclude) && (tileX == o.position.x) && (tileY == o.position.y))
      {
        // Fills the array from its end backward, so indices appear in reverse scan order. The
        // stored value is o.id, which callers use as a position in objects. The exclude
        // argument, by contrast, is compared with the array position.
        count--;indices[count] = o.id;
      }
    }
    return indices;
  }
  
  final int activateArea(short selfId, Point2D origin, short[] area, byte direction, byte step)
  {
    boolean found = false;
    boolean heroHit = false;
    // area[1] holds the pair count and the (dx, dy) offsets start at area[2]; area[0] is not read
    // here. selfId is passed as the excluded array position.
    short count = area[1];
    for (int k = 0; k < count; k++)
    {
      // offsets are stored as (dx, dy) pairs after the count
      short dx = area[(2 * k + 2)];
      short dy = area[(2 * k + 3)];
      
      int[] objectsInCell = getObjectIndicesAt(origin.x + dx, origin.y + dy, selfId);
      if (objectsInCell != null)
      {
        found = true;
        for (int i = 0; i < objectsInCell.length; i++)
        {
          int index = objectsInCell[i];
          // An object is moved at most once while its pushed flag is 1. applyAreaCommand with
          // command 1 resets it to 0 so a later call can move it again.
          if (this.objects[index].pushed == 0)
          {
            this.objects[index].moveToward(direction, step, true, this.selectedIndex == index, false);
            this.objects[index].pushed = 1;
          }
          if (index == this.hero.id) {
            heroHit = true;
          }
        }
      }
    }
    // Returns 0 when no object was found, 1 when some were, and 100 when the hero was among them.
    // The hero check runs even when the hero was already pushed and not moved again.
    int ret = 0;
    if (found) {
      ret = 1;
    }
    if (heroHit) {
      ret = 100;
    }
    return ret;
  }
  
  final void applyAreaCommand(short selfId, Point2D origin, short[] area, byte command)
  {
    // Uses the same area layout and selfId exclusion as activateArea.
    short count = area[1];
    
    for (int k = 0; k < count; k++)
    {
      short dx = area[(2 * k + 2)];
      short dy = area[(2 * k + 3)];
      
      int[] objectsInCell = getObjectIndicesAt(origin.x + dx, origin.y + dy, selfId);
      if (objectsInCell != null) {
        for (int i = 0; i < objectsInCell.length; i++)
        {
          int index = objectsInCell[i];
          switch (command)
          {
          // Command 0 zeroes the draw offset and also clears queued keys when the hero is hit.
          // Command 1 clears pushed, command 2 sets cooldown, and any other value does
          // nothing.
          case 0: 
            this.objects[index].offset.setXY(0, 0);
            if (index == this.hero.id) {
              cGame.clearKeyQueue();
            }
            break;
          case 1: 
            this.objects[index].pushed = 0;
            break;
          case 2: 
            this.objects[index].cooldown = 1;
          }
        }
      }
    }
  }
  
  final void trySelect(short id, byte score)
  {
    // Only a score strictly above the best seen since the last update wins, so on a tie the
    // earlier caller keeps it. Example: after update, viewRadius is -1, and trySelect(4, 3) sets
    // it to 3 and, with lastTargetId -1, selects object 4 and recentres on it. A later
    // trySelect(7, 3) does nothing.
    if (score > this.viewRadius)
    {
      this.viewRadius = score;
      if ((this.selectedIndex != id) && ((id == cGame.world.lastTargetId) || (cGame.world.lastTargetId == -1)))
      {
        this.selectedIndex = id;
        centerOn(this.objects[this.selectedIndex]);
      }
    }
  }
  
  final byte update()
  {
    // Per-frame reset and timer countdown happen only outside the menu. With timer 500 and 40 ms
    // frames it reads 460 after one frame, and it stops being processed once it reaches 0 or
    // below.
    if (!this.menuOpen)
    {
      if (this.viewRadius != -1) {
        this.viewRadius = -1;
      }
      if (this.timer > 0)
      {
        this.timer = ((short)(this.timer - cGame.frameMillis));
        cGame.clearKeyQueue();
      }
      this.moved = false;
    }
    // Objects update even while the menu is open, and before the checks below, so those checks see
    // this frame's states.
    for (int i = 0; i < this.objects.length; i++) {
      this.objects[i].update();
    }
    if (!this.menuOpen)
    {
      // Returns 2 when the hero's action is -1, before the camera is updated. Otherwise it returns
      // 0.
      if (this.hero.action == -1) {
        return 2;
      }
      if ((this.hero.id != this.selectedIndex) && (this.objects[this.selectedIndex].action == -1))
      {
        this.selectedIndex = this.hero.id;
        cGame.world.centerOn(this.hero);
      }
      if ((!this.paused) && (this.moveQueued))
      {
        this.moveQueued = false;
        this.offsetX = this.pendingOffsetX;
        this.offsetY = this.pendingOffsetY;
        this.mapOrigin.x = ((short)(this.mapOrigin.x + this.offsetX));
        this.mapOrigin.y = ((short)(this.mapOrigin.y + this.offsetY));
      }
      // Copied after any recentring above, so paint uses the followed object's current cell and
      // in-cell offset.
      this.viewCenter.copyFrom(this.objects[this.selectedIndex].position);
      this.drawOffset.setXY(this.objects[this.selectedIndex].offset.x, this.objects[this.selectedIndex].offset.y);
    }
    return 0;
  }
  
  private byte getTile(int x, int y, int layer, byte fallback)
  {
    // Any cell outside the map reads as 1, the same value as a blocked tile.
    if (x < 0) {
      return 1;
    }
    if (y < 0) {
      return 1;
    }
    if (x >= this.width) {
      return 1;
    }
    if (y >= this.height) {
      return 1;
    }
    return this.tiles[x][y];
  }
  
  final void setTilesInArea(Point2D origin, short[] area, byte val)
  {
    short count = area[1];
    for (int k = 0; k < count; k++)
    {
      short dx = area[(2 * k + 2)];
      short dy = area[(2 * k + 3)];
      
      // Area cells are not bounds-checked, so every origin+offset must lie inside the map or the
      // array access throws. Writing 1 also sets the cell's object marker.
      this.tiles[(origin.x + dx)][(origin.y + dy)] = val;
      if (val == 1)
      {
        this.tileFlags[(origin.x + dx)][(origin.y + dy)] = Byte.MAX_VALUE;
      }
    }
  }
  
  final int isBlocked(int x, int y)
  {
    // Only tile 0 is open. Any other tile value, and any cell off the map, counts as blocked.
    switch (getTile(x, y, 0, (byte)-1))
    {
    case 0: return 0;
    case 1: return 1;
    }
    return 1;
  }
  
  // Converts a map pixel position into screen space around the scroll position.
  private Point2D toScreen(Point2D point)
  {
    // Works on a copy of point and returns it, leaving the argument unchanged.
    Point2D result = new Point2D(point);
    result.x -= this.scroll.x;
    result.y -= this.scroll.y;
    result.x += 88;
    result.y += 102;
    
    return result;
  }
  
  final void drawMap(Graphics graphics, int tile, boolean fillBackground)
  {
    Point2D screenPoint = new Point2D();
    
    // With tile 8 it draws 176/8/2 = 11 columns each side of the scroll cell (22 in all) and
    // 204/8/2 = 12 rows each side (24 in all).
    Point2D scrollTile = new Point2D(this.scroll.x / tile, this.scroll.y / tile);
    
    int halfW = 176 / tile / 2;
    int halfH = 204 / tile / 2;
    
    // Background colour depends on the world: one for worlds 0, 3, 4, 6, 8 and 9, one for world 2,
    // and grey for the rest. The same grouping picks the tile palette below.
    if ((cGame.worldId == 0) || (cGame.worldId == 3) || (cGame.worldId == 4) || (cGame.worldId == 8) || (cGame.worldId == 6) || (cGame.worldId == 9)) {
      graphics.setColor(9933355);
    } else if (cGame.worldId == 2) {
      graphics.setColor(3291719);
    } else {
      graphics.setColor(0xAAAAAA);
    }
    if (fillBackground)
    {
      graphics.setClip(0, 0, 176 + (cGame.originX << 1), 204 + (cGame.originY << 1));
      graphics.fillRect(cGame.originX, cGame.originY, 176, 204);
    }
    for (int x = scrollTile.x - halfW; x < scrollTile.x + halfW; x++) {
      for (int y = scrollTile.y - halfH; y < scrollTile.y + halfH; y++)
      {
        screenPoint.setXY(x * tile, y * tile);
        screenPoint = toScreen(screenPoint);
        screenPoint.x += cGame.originX;
        screenPoint.y += cGame.originY;
        if ((x < this.width) && (x >= 0) && (y >= 0) && (y < this.height))
        {
          // Returns the first fixed-group object on the cell. When none match, found[0] is still
          // 0, so objects[0] comes back and o is never null here. A cell with exactly one object
          // also has its activationMode set to 0 as a side effect.
          cObject o = resolveObjectAt(graphics, x, y, -1, -1, true, false, true);
          
          int halfTile = tile >> 1;
          byte k = this.layers[x][y][0];
          switch (this.tiles[x][y])
          {
          // An open cell draws only the object icon, and only while the cell's object marker is
          // set.
          case 0: 
            if (this.tileFlags[x][y] == Byte.MAX_VALUE)
            {
              if (fillBackground) {
                drawObjectType(graphics, o, mapTypeToIcon(o.type), screenPoint.x, screenPoint.y, tile);
              }
              if ((o.action != -1) && (o.markerVisible)) {
                drawSelectionArrow(graphics, screenPoint.x, screenPoint.y, halfTile, o.blinkOn);
              }
            }
            break;
          case 1: 
            if ((this.tileFlags[x][y] != Byte.MAX_VALUE) && fillBackground)
            {
              if ((cGame.worldId == 0) || (cGame.worldId == 3) || (cGame.worldId == 4) || (cGame.worldId == 8) || (cGame.worldId == 6) || (cGame.worldId == 9)) {
                switch (k)
                {
                case 1: 
                case 9: 
                case 10: 
                case 11: 
                case 12: 
                  graphics.setColor(5539529);
                  break;
                case 2: 
                case 4: 
                case 5: 
                case 6: 
                case 7: 
                  graphics.setColor(11766875);
                  break;
                case 3: 
                  graphics.setColor(5073192);
                  break;
                case 0: 
                  graphics.setColor(8947848);
                  break;
                default: 
                  graphics.setColor(8947848);
                }
              } else if (cGame.worldId == 2) {
                switch (k)
                {
                case 1: 
                case 13: 
                case 14: 
                  graphics.setColor(5539529);
                  break;
                case 2: 
                  graphics.setColor(8947848);
                  break;
                case 15: 
                  graphics.setColor(11766875);
                  break;
                case 0: 
                  graphics.setColor(8947848);
                  break;
                default: 
                  graphics.setColor(8947848);
                }
              } else {
                graphics.setColor(8947848);
              }
              // Cells whose flag is still -1 are always filled. Any other unmarked flag fills only
              // when the first layer byte is non-zero.
              if ((k != 0) || (this.tileFlags[x][y] == -1))
              {
                boolean fillCell = true;
                
                cObject objectCenter = resolveObjectAt(graphics, x, y, -1, -1, true, false, true);
                cObject objectTop = resolveObjectAt(graphics, x, y - 1, -1, -1, true, false, true);
                cObject objectBottom = resolveObjectAt(graphics, x, y + 1, -1, -1, true, false, true);
                cObject objectLeft = resolveObjectAt(graphics, x - 1, y, -1, -1, true, false, true);
                cObject objectRight = resolveObjectAt(graphics, x + 1, y, -1, -1, true, false, true);
                cObject objectTopLeft = resolveObjectAt(graphics, x - 1, y - 1, -1, -1, true, false, true);
                // The fill is skipped on cells that a wide shape from this cell or a neighbour
                // spills into. Icon 21 covers a 2 by 2 block, so the right, lower and diagonal
                // cells skip. Icons 6 and 23 reach one cell further along their bar, and icon 24
                // reaches one cell on each side. Those four icons, plus 22, also skip their own
                // cell.
                if ((mapTypeToIcon(objectLeft.type) == 21) || (mapTypeToIcon(objectTop.type) == 21) || (mapTypeToIcon(objectTopLeft.type) == 21)) {
                  fillCell = false;
                } else if ((mapTypeToIcon(objectCenter.type) == 6) || (mapTypeToIcon(objectCenter.type) == 23) || (mapTypeToIcon(objectCenter.type) == 24) || (mapTypeToIcon(objectCenter.type) == 22)) {
                  fillCell = false;
                } else if ((mapTypeToIcon(objectLeft.type) == 24) && (objectLeft.direction == 1)) {
                  fillCell = false;
                } else if ((mapTypeToIcon(objectRight.type) == 24) && (objectRight.direction == 1)) {
                  fillCell = false;
                } else if ((mapTypeToIcon(objectTop.type) == 24) && (objectTop.direction == 0)) {
                  fillCell = false;
                } else if ((mapTypeToIcon(objectBottom.type) == 24) && (objectBottom.direction == 0)) {
                  fillCell = false;
                } else if ((mapTypeToIcon(objectLeft.type) == 6) && (objectLeft.direction == 1)) {
                  fillCell = false;
                } else if ((mapTypeToIcon(objectTop.type) == 6) && (objectTop.direction == 0)) {
                  fillCell = false;
                } else if ((mapTypeToIcon(objectLeft.type) == 23) && (objectLeft.direction == 0)) {
                  fillCell = false;
                } else if ((mapTypeToIcon(objectTop.type) == 23) && (objectTop.direction == 1)) {
                  fillCell = false;
                }
                if (fillCell)
                {
                  graphics.fillRect(screenPoint.x + 1, screenPoint.y + 1, tile - 2, tile - 2);
                  
                  graphics.setColor(0);
                  graphics.drawRect(screenPoint.x + 1, screenPoint.y + 1, tile - 2, tile - 2);
                }
              }
            }
            if (this.tileFlags[x][y] == Byte.MAX_VALUE)
            {
              if (fillBackground) {
                drawObjectType(graphics, o, mapTypeToIcon(o.type), screenPoint.x, screenPoint.y, tile);
              }
              if ((o.action != -1) && (o.markerVisible)) {
                drawSelectionArrow(graphics, screenPoint.x, screenPoint.y, halfTile, o.blinkOn);
              }
            }
            break;
          }
        }
      }
    }
    // Blacks out the margins around the 176 by 204 view when the view is offset within the canvas.
    if ((cGame.originX > 0) || (cGame.originY > 0))
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176 + (cGame.originX << 1), cGame.originY);
      graphics.fillRect(0, 204 + cGame.originY, 176 + (cGame.originX << 1), cGame.originY);
      graphics.fillRect(0, cGame.originY, cGame.originX, 204);
      graphics.fillRect(176 + cGame.originX, cGame.originY, cGame.originX, 204);
    }
  }
  
    /**
     * Draws a right triangle with its right angle at the cell's top-left corner, pointing up and
     * left, only when the grid is visible. When selected, a black copy one pixel down-right sits
     * under a white one. Otherwise only the white triangle is drawn, one pixel down-right.
     */
    private static void drawSelectionArrow(Graphics graphics, int posX, int posY, int side, boolean selected)
    {
        if (cGame.gridVisible) {
            if (selected) {
                graphics.setColor(0);
                graphics.fillTriangle(posX + 1 - side, posY + 1, posX + 1, posY + 1 - side, 
                posX + 1, posY + 1);
                graphics.setColor(0xFFFFFF);
                graphics.fillTriangle(posX - side, posY, posX, posY - side, 
                posX, posY);
            } else {
                graphics.setColor(0xFFFFFF);
                graphics.fillTriangle(posX + 1 - side, posY + 1, posX + 1, posY + 1 - side, 
                posX + 1, posY + 1);
            }
        }
    }
  
    private cObject resolveObjectAt(Graphics graphics, int tilex, int tiley, int x, int y, boolean fixedOnly, boolean drawObjects, boolean firstOnly)
    {
        cObject currentObject = null;
        
        // Room for four matches: a scanned group with more than four objects on one cell throws,
        // and indices are stored as bytes, so they must stay below 128.
        byte[] found = new byte[4];
        
        int objectCount = 0;

        // With fixedOnly, only objects [0, fixedCount) whose behavior is not -1 are considered.
        // Otherwise only objects [fixedCount, length) whose behavior is -1 are considered.
        if (!fixedOnly)
        {
            for (int i = this.fixedCount; i < this.objects.length; i++)
            {
                // currentObject is assigned on every pass. With no match and firstOnly false, the
                // method returns the last object scanned, or null when the scanned range is empty.
                if ((currentObject = this.objects[i]).behavior == -1 && (tilex == currentObject.position.x) && (tiley == currentObject.position.y))
                {
                    found[objectCount] = (byte)i;
                    objectCount++;
                }
            }
        }
        else
        {
            for (int i = 0; i < this.fixedCount; i++)
            {
                if ((currentObject = this.objects[i]).behavior != -1 && (tilex == currentObject.position.x) && (tiley == currentObject.position.y))
                {
                    found[objectCount] = (byte)i;
                    objectCount++;
                }
            }
        }
        
        if (objectCount == 1)
        {
            currentObject = this.objects[found[0]];
            if (drawObjects) {
                currentObject.paint(graphics, x, y);
            }
            // A lone object on its cell gets activationMode 0. Objects sharing a cell get
            // activationMode 1 below.
            currentObject.activationMode = 0;
        }
        else if (firstOnly) 
        {
            currentObject = this.objects[found[0]];
        }
        else if (objectCount > 1)
        {
            // draw the objects on this cell in ascending group order
            boolean finished = false;
            while (!finished)
            {
                // A selection pass: each round picks the remaining entry with the smallest
                // behavior, taking the first on ties, paints it, and marks it -1. Behaviors {3, 1,
                // 3} are painted in the order 1, first 3, second 3. The object returned is the
                // last one painted.
                int group = 10000;
                int groupIndex = -1;
                finished = true;
                for (int i = 0; i < objectCount; i++)
                {
                    byte index;
                    if ((index = found[i]) != -1)
                    {
                        finished = false;
                        if (group > this.objects[index].behavior)
                        {
                            group = this.objects[index].behavior;
                            groupIndex = i;
                        }
                    }
                }
                if (!finished)
                {
                    currentObject = this.objects[found[groupIndex]];
                    if (drawObjects) {
                        currentObject.paint(graphics, x, y);
                    }
                    currentObject.activationMode = 1;
                    found[groupIndex] = -1;
                }
            }
        }
        return currentObject;
    }
  
      final void paint(Graphics g)
      {
        if (!this.menuOpen) {
            if (this.needsRedraw) {
                this.needsRedraw = false;

                // The temporary translate by (-32,-16) and back is balanced, so the layer drawing
                // below keeps the translation bufferGraphics had on entry.
                cGame.bufferGraphics.translate(-32, -16);
                cGame.bufferGraphics.setClip
                (0, 0, cGame.bufferSize.x, cGame.bufferSize.y);
                cGame.bufferGraphics.setColor(0);
                cGame.bufferGraphics.fillRect(0, 0, cGame.bufferSize.x, cGame.bufferSize.y);
                cGame.bufferGraphics.translate(32, 16);
                
                int minI = this.viewCenter.x - ((this.viewRadius == -1) ? 11 : this.viewRadius);
                int minJ = this.viewCenter.y - ((this.viewRadius == -1) ? 11 : this.viewRadius);
                int maxI = this.viewCenter.x + ((this.viewRadius == -1) ? 11 : this.viewRadius);
                int maxJ = this.viewCenter.y + ((this.viewRadius == -1) ? 11 : this.viewRadius);
                
                // Precedence makes this minJ << (shiftX - 1), that is minJ*stepX. Each i step
                // moves right and down by one step, and each j row moves the row start left and
                // down by one step.
                int drawX = this.mapOrigin.x - (minJ << this.shiftX - 1) + (minI << this.shiftX - 1);
                int drawY = this.mapOrigin.y + (minJ << this.shiftY - 1) + (minI << this.shiftY - 1);
                int x = drawX;int y = drawY;
                for (int j = minJ; j < maxJ; j++) {
                    if ((j > -1) && (j < this.height)) {
                        for (int i = minI; i < maxI; i++) {
                            // Skips cells whose anchor lies outside the view widened by up to two
                            // tiles, so sprites that overhang the edge are still drawn.
                            if ((i > -1) && (i < this.width) && x <= 176 + this.tileWidth && x >= -(this.tileWidth << 1) && y <= 204 + this.tileHeight && y >= -(this.tileHeight << 1)) {
                                for (int k = 0; k < this.layerCount; k++) {
                                    int frame;
                                    if ((frame = this.layers[i][j][k] - 1) >= 0) {
                                        cGame.drawSpriteFrame(cGame.bufferGraphics, this.worldId, x, y, frame, null, null, -1);
                                    }
                                }
                            }
                            x += this.stepX;
                            y += this.stepY;
                        }
                    }
                    drawX -= this.stepX;
                    drawY += this.stepY;
                    x = drawX;
                    y = drawY;
                }
            }
            g.setClip(cGame.originX, cGame.originY, 176, 204);
            // The cached buffer is drawn one tile width and height up-left, plus drawOffset,
            // matching the offset used when it was filled.
            g.drawImage(cGame.bufferImage, -32 + this.drawOffset.x, -16 + this.drawOffset.y, 0);
            // Draws the second object group (behavior -1, past fixedCount) on marked cells before
            // the last pass resets those markers.
            if (this.hasExtras) {
                int minI = this.viewCenter.x - ((this.viewRadius == -1) ? 11 : this.viewRadius);
                int minJ = this.viewCenter.y - ((this.viewRadius == -1) ? 11 : this.viewRadius);
                int maxI = this.viewCenter.x + ((this.viewRadius == -1) ? 11 : this.viewRadius);
                int maxJ = this.viewCenter.y + ((this.viewRadius == -1) ? 11 : this.viewRadius);
                
                int drawX = this.mapOrigin.x - (minJ << this.shiftX - 1) + (minI << this.shiftX - 1) + this.drawOffset.x;
                int drawY = this.mapOrigin.y + (minJ << this.shiftY - 1) + (minI << this.shiftY - 1) + this.drawOffset.y;
                int x = drawX;
                int y = drawY;
                for (int j = minJ; j < maxJ; j++) {
                    if ((j > -1) && (j < this.height)) {
                        for (int i = minI; i < maxI; i++) {
                            if ((i > -1) && (i < this.width) && (this.tileFlags[i][j] == Byte.MAX_VALUE)) {
                                resolveObjectAt(g, i, j, x, y, false, true, false);
                            }
                            x += this.stepX;
                            y += this.stepY;
                        }
                    }
                    drawX -= this.stepX;
                    drawY += this.stepY;
                    x = drawX;
                    y = drawY;
                }
            }
            int minX = this.viewCenter.x - ((this.viewRadius == -1) ? 11 : this.viewRadius);
            int minY = this.viewCenter.y - ((this.viewRadius == -1) ? 11 : this.viewRadius);
            int maxX = this.viewCenter.x + ((this.viewRadius == -1) ? 11 : this.viewRadius);
            int maxY = this.viewCenter.y + ((this.viewRadius == -1) ? 11 : this.viewRadius);
            
            int origX = this.mapOrigin.x - (minY << this.shiftX - 1) + (minX << this.shiftX - 1) + this.drawOffset.x;
            int origY = this.mapOrigin.y + (minY << this.shiftY - 1) + (minX << this.shiftY - 1) + this.drawOffset.y;
            int x = origX;int y = origY;
            for (int j = minY; j < maxY; j++) {
                if ((j > -1) && (j < this.height)) {
                    for (int i = minX; i < maxX; i++) {
                        if ((i > -1) && (i < this.width)) {
                            try {
                                byte k;
                                if ((k = this.decor[i][j]) != 0) {
                                    // Image index is |k|+1 into the world's resource row. The
                                    // image is centred on the tile's middle (x+stepX). For k > 0
                                    // its bottom meets the tile bottom: a 40 pixel tall image on a
                                    // 16 pixel tile starts 24 pixels above y.
                                    short image = Define.worldResources[cGame.worldId][(Math.abs(k) + 1)];
                                    int imageWidth = cGame.images[image].getWidth();
                                    int imageHeight = cGame.images[image].getHeight();
                                    
                                    int imageY = y + (k > 0 ? this.tileHeight - imageHeight : 0);
                                    int imageX;
                                    
                                    if (((imageX = x + this.stepX - (imageWidth >> 1)) < cGame.screenWidth) && (imageX + imageWidth > 0) && (imageY < cGame.screenHeight) && (imageY + imageHeight > 0)) {
                                        cGame.drawSpriteFrame(g, image, imageX, imageY, -1, null, null, -1);
                                    }
                                }
                                // The marker is consumed here, reset to -1 before drawing the
                                // fixed-group objects. It must be set again each frame for those
                                // objects to keep appearing. Any exception in a cell is caught,
                                // and that cell's remaining drawing is skipped.
                                if (this.tileFlags[i][j] == Byte.MAX_VALUE) {
                                    this.tileFlags[i][j] = -1;
                                    resolveObjectAt(g, i, j, x, y, true, true, false);
                                }
                            } catch (Exception e) {}
                        }
                        x += this.stepX;
                        y += this.stepY;
                    }
                }
                origX -= this.stepX;
                origY += this.stepY;
                x = origX;
                y = origY;
            }
        }
        if (this.menuOpen)
        {
            cGame.fillBand(g, 142, 56, 0, 176, false, 0xF9C884);
            cGame.fillBand(g, 198, 6, 0, 176, false, 0);

            cGame.drawSpriteFrame(g, 19, 0, 118, 0, null, null, -1);

            char pendingChar = ' ';

            // pendingChar holds the pending letter's own code, and -1 means no pending character.
            if (cGame.pendingChar != -1) {
                pendingChar = (char) cGame.pendingChar;
            }

            // The text shows inputText, or "_" when it is empty and nothing is pending, followed
            // by the pending character or "_". Examples: "AB" with none pending gives "AB_", "AB"
            // with 'C' pending gives "ABC", and empty with none gives "__".
            cGame.drawWrappedText(true, g, (this.inputText.length() > 0 ? this.inputText : cGame.pendingChar != -1 ? "" : "_") + (cGame.pendingChar != -1 ? "" + pendingChar : "_"), 8, 148, 146, (byte)-1, (byte)-1, null, null, (byte)1, new Point2D(148, 198), 0);
            
            cGame.textColor = -1;
            cGame.drawTextRun(g, cGame.getText(1, 7, -1), 56, 123, (byte)-1, -1, null, null, -1);
            
            cGame.overlayDirty = true;
        }
        
        if ((cGame.originX > 0) || (cGame.originY > 0))
        {
          // The clip is saved and restored around the margin fills, so later drawing keeps the
          // clip set above.
          int clipX, clipY, clipWidth, clipHeight; 
          clipX = g.getClipX(); clipY = g.getClipY(); clipWidth = g.getClipWidth(); clipHeight = g.getClipHeight();
          g.setColor(0);
          g.setClip(0, 0, 176 + (cGame.originX << 1), cGame.originY);
          g.fillRect(0, 0, 176 + (cGame.originX << 1), cGame.originY);
          g.setClip(0, 204 + cGame.originY, 176 + (cGame.originX << 1), cGame.originY);
          g.fillRect(0, 204 + cGame.originY, 176 + (cGame.originX << 1), cGame.originY);
          g.setClip(0, cGame.originY, cGame.originX, 204);
          g.fillRect(0, cGame.originY, cGame.originX, 204);
          g.setClip(176 + cGame.originX, cGame.originY, cGame.originX, 204);
          g.fillRect(176 + cGame.originX, cGame.originY, cGame.originX, 204);
          g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
      }
  
  private void initSlots()
  {
    // Builds 40 rows. Columns 0 to 3 and 5 start at -1, and column 4 starts at 10000.
    this.slotCount = 40;
    this.slotTable = new short[this.slotCount][6];
    for (int i = 0; i < this.slotCount; i++)
    {
      this.slotTable[i][0] = -1;
      this.slotTable[i][1] = -1;
      this.slotTable[i][2] = -1;
      this.slotTable[i][3] = -1;
      this.slotTable[i][4] = 10000;
      this.slotTable[i][5] = -1;
    }
  }
  
  static short manhattanDistance(short sx, short sy, short tx, short ty)
  {
    // Sum of the axis distances, cast to short. From (1,2) to (4,0) it is 3 + 2 = 5.
    return (short)(Math.abs(sx - tx) + Math.abs(sy - ty));
  }
  
  final short checkSlot(short x, short y, short last)
  {
    // Returns 1 only for an in-bounds open cell (tile 0) that no row 0..last of slotTable already
    // holds at (x, y). Otherwise it returns 0.
    if ((x < 0) || (x >= this.width)) {
      return 0;
    }
    if ((y < 0) || (y >= this.height)) {
      return 0;
    }
    short tile;
    if ((tile = getTile(x, y, 0, (byte)0)) != 0) {
      return 0;
    }
    // The bound is inclusive, so rows 0..last are checked. last must be below slotCount
    // (40).
    for (int i = 0; i <= last; i++) {
      if ((this.slotTable[i][0] == x) && (this.slotTable[i][1] == y)) {
        return 0;
      }
    }
    return 1;
  }
}
