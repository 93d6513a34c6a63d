package city;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TextLayouter {
   private Main app = null;
   public City quest = null;
   public CityScene state = null;
   private int width = 0;
   private int height = 0;
   private int thirdWidth = 0;
   private InputStream input = null;
   private Vector lines = new Vector();
   private Vector rows = new Vector();
   private int linkCount = 0;
   private int[] linkIds = new int[100];
   private int[] linkParams = new int[100];
   private byte[] textBytes = null;
   private char[] textChars = null;
   private int pos = 0;
   private int totalHeight = 0;
   private Font font = null;
   private int fontIndex = 0;
   private int spaceWidth = 0;
   private int tabWidth = 0;
   private int textColor = 1;
   private int carry = 0;
   private boolean alignRight = false;
   private boolean alignCenter = false;
   private boolean justify = false;
   private boolean firstLine = true;
   private boolean firstLineFlag = true;
   private boolean styleChanged = false;
   private int ascent = 0;
   private int descent = 0;
   private byte[] lineBuffer = new byte[1024];
   private int lineBytes = 0;
   private int lineWidth = 0;
   private Style rootStyle = null;
   private Style curStyle = null;
   private int topOffset = 0;
   private boolean isBlock = false;
   private boolean hasCursor = false;

   public TextLayouter(Main app, CityScene state, int width, int height) {
      this.app = app;
      this.state = state;
      this.width = width;
      this.height = height;
      this.thirdWidth = width / 3;
      this.quest = state.m_data;
      this.input = this.quest.openStream(state.m_iIndex);
      state.m_iNum = -1;
      this.layout();
   }

   private void layout() {
      try {
         this.loadText();
         this.initFont();
         this.rootStyle = this.quest.style;
         int low;
         int high;
         if(!this.atEnd() && this.textChars[this.pos] == 7) {
            ++this.pos;
            low = this.textBytes[this.pos++] & 255;
            high = this.textBytes[this.pos++] & 255;
            this.rootStyle = this.quest.getStyle(this.quest.style, false, low | high << 8);
            this.state.m_sound = this.rootStyle.getMedia();
         }

         this.state.m_background = new TextLine(this.rootStyle, 0, 0, 0);
         this.state.m_style = this.rootStyle;
         this.state.m_aiLinks_htm = new int[100];
         this.state.m_aiLinkArgs_htm = new int[100];
         this.addSpacing(this.rootStyle.m_iTop1);
         if((this.app.settings.m_aiOption[1] & 1) == 0) {
            this.hasCursor = this.rootStyle.m_iCursorBackground != -1;
         }

         while(!this.atEnd()) {
            this.curStyle = this.rootStyle;
            this.topOffset = this.curStyle.m_iTop1;
            this.isBlock = false;
            int top = this.totalHeight;
            this.beginParagraph();
            this.addSpacing(this.curStyle.m_iBottom);
            if(this.totalHeight != top) {
               int count;
               if((count = this.lines.size()) > 0) {
                  TextLine last = (TextLine)this.lines.elementAt(count - 1);
                  if(top == last.bottom && !this.hasCursor && !this.styleChanged && last.setY(this.curStyle, this.totalHeight)) {
                     continue;
                  }
               }

               this.lines.addElement(new TextLine(this.curStyle, top, this.totalHeight, this.hasCursor && this.styleChanged?this.linkCount:0));
            }
         }

         this.state.m_lines = new TextLine[this.lines.size()];
         this.lines.copyInto(this.state.m_lines);
         this.addSpacing(Math.min(255, Math.max(this.height - this.totalHeight, this.rootStyle.m_iBottom)));
         this.state.m_background.bottom = this.totalHeight;
         this.state.m_abRows_htm = new byte[this.rows.size()][];
         this.rows.copyInto(this.state.m_abRows_htm);
         this.state.m_aiLinks_htm = new int[this.linkCount];
         this.state.m_aiLinkArgs_htm = new int[this.linkCount];
         System.arraycopy(this.linkIds, 0, this.state.m_aiLinks_htm, 0, this.linkCount);
         System.arraycopy(this.linkParams, 0, this.state.m_aiLinkArgs_htm, 0, this.linkCount);
         this.state.m_bCursor = this.hasCursor;
      } catch (Exception e) {
         // a malformed text leaves the page without rows, so it is not shown
         this.state.m_abRows_htm = null;
      }
   }

   private void loadText() throws Exception {
      int count = DataCodec.readByte(this.input);
      if(this.state.m_iSub < 0 || this.state.m_iSub >= count) {
         this.state.m_iSub = 0;
         if(count > 1) {
            this.state.m_iSub = this.app.getRandom(count);
         }
      }

      this.skipRecords();
      this.textBytes = this.expandTags(DataCodec.readBlock(this.input));
      if((this.app.settings.m_aiOption[0] & 0x8000) == 0) {
         this.textBytes = this.quest.decode(this.textBytes);
      }

      this.textChars = DataCodec.decodeChars(this.textBytes, 0, this.textBytes.length);
   }

   // Resolves conditional sections (16/20 open, 17/21 else-if, 18 else, 19 end) and inserts variables.
   private byte[] expandTags(byte[] data) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 1000);
      Stack stack = new Stack();
      int i = 0;
      int skipDepth = 0;

      while(i < data.length) {
         boolean active;
         if(!(active = stack.empty())) {
            Condition top;
            active = (top = (Condition)stack.peek()) != null && top.m_bTrue;
         }

         byte code;
         int id;
         if((code = data[i++]) >= 23 && code <= 30) {
            int length = data[i++] & 255;
            i += length;
         } else {
            if(code == 16) {
               id = data[i++] & 255;
               if(active) {
                  stack.push(new Condition(this.quest.checkCondition(id, this.state)));
               } else {
                  ++skipDepth;
               }
               continue;
            }

            if(code == 20) {
               id = (data[i++] & 255) | (data[i++] & 255) << 8;
               if(active) {
                  stack.push(new Condition(this.quest.checkCondition(id, this.state)));
               } else {
                  ++skipDepth;
               }
               continue;
            }

            if(code == 17) {
               id = data[i++] & 255;
               if(skipDepth == 0 && !stack.isEmpty()) {
                  ((Condition)stack.peek()).setElseIf(this.quest.checkCondition(id, this.state));
               }
               continue;
            }

            if(code == 21) {
               id = (data[i++] & 255) | (data[i++] & 255) << 8;
               if(skipDepth == 0 && !stack.isEmpty()) {
                  ((Condition)stack.peek()).setElseIf(this.quest.checkCondition(id, this.state));
               }
               continue;
            }

            Condition frame;
            if(code == 18) {
               if(skipDepth == 0 && !stack.isEmpty() && (frame = (Condition)stack.peek()) != null) {
                  frame.setElse();
               }
               continue;
            }

            if(code == 19) {
               if(skipDepth == 0) {
                  if(!stack.isEmpty()) {
                     stack.pop();
                  }
               } else {
                  --skipDepth;
               }
               continue;
            }

            if(active) {
               if(code == 15) {
                  id = data[i++] & 255;
                  this.quest.appendText(id, this.state, out);
               } else if(code == 22) {
                  id = (data[i++] & 255) | (data[i++] & 255) << 8;
                  this.quest.appendText(id, this.state, out);
               } else {
                  out.write(code);
                  i = writeParam(code, data, i, out);
               }
            } else {
               if(code != 15 && code != 13 && code != 2 && code != 11 && code != 12) {
                  if(code != 7 && code != 22) {
                     if(code != 8 && code != 14) {
                        if(code == 9) {
                           i += 5;
                        }
                     } else {
                        i += 3;
                     }
                  } else {
                     i += 2;
                  }
               } else {
                  ++i;
               }
            }
         }
      }

      return out.toByteArray();
   }

   public static final int writeParam(byte code, byte[] data, int i, ByteArrayOutputStream out) {
      if(code != 13 && code != 2 && code != 11 && code != 12) {
         if(code != 7 && code != 22) {
            if(code != 8 && code != 14) {
               if(code == 9) {
                  out.write(data[i++]);
                  out.write(data[i++]);
                  out.write(data[i++]);
                  out.write(data[i++]);
                  out.write(data[i++]);
               }
            } else {
               out.write(data[i++]);
               out.write(data[i++]);
               out.write(data[i++]);
            }
         } else {
            out.write(data[i++]);
            out.write(data[i++]);
         }
      } else {
         out.write(data[i++]);
      }

      return i;
   }

   private void skipRecords() throws Exception {
       for (int i = 0; i < this.state.m_iSub; ++i) {
           DataCodec.skipBlock(this.input);
       }
   }

   private void initFont() {
      this.font = this.app.settings.getDefaultFont();
      this.fontIndex = 0;
      this.spaceWidth = (this.font.charWidth('0') + this.font.charWidth('-')) / 2;
      this.tabWidth = this.spaceWidth;
   }

   private void selectFont(int index) {
      this.font = this.app.settings.getFont(index);
      this.fontIndex = index;
      this.spaceWidth = (this.font.charWidth('0') + this.font.charWidth('-')) / 2;
   }

   private void updateMetrics() {
      int baseline = this.font.getBaselinePosition();
      int below = this.font.getHeight() - baseline;
      int grow;
      if((grow = baseline - this.ascent) > 0) {
         this.ascent += grow;
      }

      if((grow = below - this.descent) > 0) {
         this.descent += grow;
      }

   }

   private boolean atEnd() {
      if(this.pos >= this.textBytes.length) {
         return true;
      } else {
         return false;
      }
   }

   private boolean atBreakChar() {
      if(this.pos >= this.textBytes.length) {
         return true;
      } else {
         return DataCodec.isParagraphCode(this.textChars[this.pos]);
      }
   }

   private boolean atLineEnd() {
      if(this.pos >= this.textBytes.length) {
         return true;
      } else {
         return DataCodec.isLineEndCode(this.textChars[this.pos]);
      }
   }

   private void addSpacing(int amount) {
      if(amount > 0) {
         this.totalHeight += amount;
         byte[] row;
         (row = new byte[2])[0] = (byte)amount;
         this.rows.addElement(row);
      }

   }

   private void resetLine() {
      this.ascent = 0;
      this.descent = 0;
      this.lineBytes = 0;
      this.lineWidth = 0;
      if(this.carry > 0) {
         this.addGap(this.carry);
      }

   }

   private void flushLine(int offset) {
      this.firstLine = false;
      if(this.isBlock) {
         this.resetLine();
      } else {
         if(this.firstLineFlag) {
            this.firstLineFlag = false;
            this.ascent += this.topOffset;
         }

         int lineHeight = this.ascent + this.descent;
         this.totalHeight += lineHeight;
         byte[] row;
         if(offset <= 0) {
            (row = new byte[this.lineBytes + 2])[0] = (byte)lineHeight;
            row[1] = (byte)this.ascent;
            System.arraycopy(this.lineBuffer, 0, row, 2, this.lineBytes);
            this.rows.addElement(row);
         } else {
            (row = new byte[this.lineBytes + 4])[0] = (byte)lineHeight;
            row[1] = (byte)this.ascent;
            row[2] = (byte)offset;
            row[3] = 0;
            System.arraycopy(this.lineBuffer, 0, row, 4, this.lineBytes);
            this.rows.addElement(row);
         }

         this.resetLine();
      }
   }

   private void beginParagraph() {
      boolean wasStyleChanged = this.styleChanged;
      this.carry = 0;
      this.alignCenter = this.alignRight = this.justify = false;
      this.styleChanged = false;
      this.firstLineFlag = true;
      this.resetLine();

      boolean newLine = false;
      while(!this.atEnd()) {
         char ch;
         if((ch = this.textChars[this.pos]) == '\n') {
            ++this.pos;
            this.loadStyleAt(false);
            newLine = true;
            break;
         }

         if(ch == '\u0004') {
            this.alignRight = true;
            ++this.pos;
            this.loadStyleAt(false);
            break;
         }

         if(ch == '\u0005') {
            this.alignCenter = true;
            ++this.pos;
            this.loadStyleAt(false);
            break;
         }

         if(ch == '\u0006') {
            this.justify = true;
            ++this.pos;
            this.loadStyleAt(false);
            break;
         }

         int keyLow;
         int keyMid;
         int keyHigh;
         if(ch == '\b') {
            ++this.pos;
            keyLow = this.textBytes[this.pos++] & 255;
            keyMid = this.textBytes[this.pos++] & 255;
            keyHigh = this.textBytes[this.pos++] & 255;
            this.loadStyleAt(wasStyleChanged);
            this.isBlock = this.curStyle.display == 1;
            if(this.curStyle.leftWidth > 0) {
               this.addGap(this.curStyle.leftWidth);
            }

            this.addLinkSlot(keyLow | keyMid << 8 | keyHigh << 16, 0);
            this.carry = this.lineWidth;
            this.styleChanged = true;
            break;
         }

         if(ch == '\t') {
            ++this.pos;
            keyLow = this.textBytes[this.pos++] & 255;
            keyMid = this.textBytes[this.pos++] & 255;
            keyHigh = this.textBytes[this.pos++] & 255;
            int paramLow = this.textBytes[this.pos++] & 255;
            int paramHigh = this.textBytes[this.pos++] & 255;
            this.loadStyleAt(wasStyleChanged);
            this.isBlock = this.curStyle.display == 1;
            if(this.curStyle.leftWidth > 0) {
               this.addGap(this.curStyle.leftWidth);
            }

            this.addLinkSlot(keyLow | keyMid << 8 | keyHigh << 16, paramLow | paramHigh << 8);
            this.carry = this.lineWidth;
            this.styleChanged = true;
            break;
         }

         if(ch != ' ') {
            break;
         }

         ++this.pos;
      }

      if(!this.styleChanged && this.curStyle.leftWidth > 0) {
         int indent = this.curStyle.leftWidth;
         this.addGap(indent);
         this.carry = indent;
      }

      int tabs;
      if(newLine && (tabs = this.curStyle.tabs) > 0) {
         this.addGap(tabs * this.tabWidth);
      }

      this.layoutRow();

      while(!this.atBreakChar()) {
         this.layoutRow();
      }

   }

   private void loadStyleAt(boolean keepTop) {
      if(this.atEnd()) {
         return;
      }

      if(this.textChars[this.pos] == 7) {
         ++this.pos;
         int styleId = (this.textBytes[this.pos++] & 255) | (this.textBytes[this.pos++] & 15) << 8;
         this.curStyle = this.quest.getStyle(this.rootStyle, true, styleId);
      } else {
         this.curStyle = this.quest.getStyle(this.rootStyle, true, 0);
      }

      this.topOffset = !keepTop && !this.firstLine?this.curStyle.topSpace:this.curStyle.m_iTop1;
   }

   private void layoutRow() {
      if(this.lineBytes < 3) {
         this.skipSpaces();
      }

      while(!this.atLineEnd()) {
         int code;
         if((code = this.textBytes[this.pos] & 255) == 0) {
            ++this.pos;
            continue;
         }

         if(code == 13) {
            ++this.pos;
            this.selectFont(this.textChars[this.pos++]);
            continue;
         }

         if(code == 14) {
            this.textColor = (this.textBytes[this.pos + 1] & 255) | (this.textBytes[this.pos + 2] & 255) << 8 | (this.textBytes[this.pos + 3] & 255) << 16;
            this.pos += 4;
            continue;
         }

         if(code == 11) {
            if(this.addImage(this.textBytes[this.pos + 1] & 255, false)) {
               this.pos += 2;
               continue;
            }
         } else if(code == 12) {
            if(this.addImage(this.textBytes[this.pos + 1] & 255, true)) {
               this.pos += 2;
               continue;
            }
         } else {
            boolean placed = false;
            boolean endsWord = false;
            int available = this.width - this.lineWidth - this.curStyle.rightWidth;
            int maxChars = available / this.spaceWidth;
            int end = this.findBreak(this.pos, this.pos + maxChars);

            while(end > this.pos) {
               int textWidth;
               if((textWidth = this.measureWidth(this.pos, end)) > available) {
                  end = this.backtrackBreak(this.pos, end);
                  continue;
               }

               if(end < this.textBytes.length) {
                  int next;
                  if(((next = this.textBytes[end] & 255) & 192) == 192) {
                     // breaking inside a word needs room for the hyphen
                     int hyphenWidth;
                     if((hyphenWidth = textWidth + this.spaceWidth) > available) {
                        end = this.backtrackBreak(this.pos, end);
                        continue;
                     }

                     this.addText(hyphenWidth, this.pos, end, true);
                     this.pos = end;
                     endsWord = true;
                  } else {
                     this.addText(textWidth, this.pos, end, false);
                     this.pos = end;
                     endsWord = next == 32;
                  }
               } else {
                  this.addText(textWidth, this.pos, end, false);
                  this.pos = end;
                  endsWord = true;
               }

               placed = true;
               break;
            }

            if(!placed) {
               // a word too wide for an otherwise empty line is cut where it still fits
               if(this.lineWidth <= this.carry) {
                  for(int cut = Math.min(this.textBytes.length, this.pos + maxChars); cut > this.pos; --cut) {
                     int cutWidth;
                     if((cutWidth = this.measureWidth(this.pos, cut)) <= available) {
                        this.addText(cutWidth, this.pos, cut, false);
                        this.pos = cut;
                        placed = true;
                        break;
                     }
                  }

                  if(!placed) {
                     throw new RuntimeException("formatLine");
                  }
               }
               break;
            }

            if(endsWord) {
               break;
            }
            continue;
         }

         break;
      }

      boolean lineBreak = false;
      boolean rightTag = false;
      boolean centerTag = false;
      if(!this.atEnd()) {
         char ch;
         if((ch = this.textChars[this.pos]) == 1) {
            lineBreak = true;
            ++this.pos;
         } else if(ch == 2) {
            rightTag = true;
         } else if(ch == 3) {
            centerTag = true;
         }
      }

      if(this.justify) {
         if(lineBreak) {
            this.carry = this.curStyle.leftWidth;
         } else {
            this.carry = Math.min(this.thirdWidth, this.carry + 10);
         }
      }

      if(this.ascent + this.descent > 0) {
         int offset;
         if(this.alignRight) {
            offset = this.width - this.lineWidth - this.curStyle.rightWidth;
            this.flushLine(offset);
         } else if(this.alignCenter) {
            offset = (this.width - this.lineWidth - this.curStyle.rightWidth) / 2;
            this.flushLine(offset);
         } else {
            this.flushLine(0);
         }
      } else {
         this.resetLine();
      }

      if(rightTag) {
         ++this.pos;
         this.addRightAlign(this.textBytes[this.pos++] & 255);
         this.flushLine(0);
      } else if(centerTag) {
         ++this.pos;
         this.addCenterAlign(this.textBytes[this.pos++] & 255);
         this.flushLine(0);
      }

   }

   private void skipSpaces() {
      while(!this.atLineEnd()) {
         if(this.textChars[this.pos] != ' ') {
            return;
         }

         ++this.pos;
      }

   }

   private int findBreak(int start, int end) {
      int breakAt = start;
      if(end > this.textBytes.length) {
         end = this.textBytes.length;
      }

      int value;
      while(start < end) {
         if(DataCodec.isControlCode(value = this.textBytes[start] & 255)) {
            breakAt = start;
            break;
         }

         if(value == 32) {
            breakAt = start;
         } else if((value & 192) == 192) {
            breakAt = start;
         }

         ++start;
      }

      if(start >= this.textBytes.length) {
         return this.textBytes.length;
      } else {
         return breakAt;
      }
   }

   private int backtrackBreak(int start, int end) {
      while(end > start) {
         int value;
         if((value = this.textBytes[--end] & 255) == 32 || (value & 192) == 192) {
            break;
         }
      }

      return end;
   }

   private int measureWidth(int start, int end) {
      return this.font.charsWidth(this.textChars, start, end - start);
   }

   private void addGap(int gap) {
      this.lineBuffer[this.lineBytes++] = (byte)gap;
      this.lineBuffer[this.lineBytes++] = 0;
      this.lineWidth += gap;
   }

   private void addRightAlign(int value) {
      int masked = value & 31;
      this.lineBuffer[this.lineBytes++] = (byte)(this.width - this.lineWidth - this.curStyle.rightWidth);
      this.lineBuffer[this.lineBytes++] = 1;
      this.lineBuffer[this.lineBytes++] = (byte)('@' | masked);
      this.ascent = 2;
      this.descent = 0;
      this.lineWidth = this.width;
   }

   private void addCenterAlign(int value) {
      this.lineBuffer[this.lineBytes++] = (byte)(this.width - this.lineWidth - this.curStyle.rightWidth);
      this.lineBuffer[this.lineBytes++] = 2;
      this.lineBuffer[this.lineBytes++] = 120;
      this.lineBuffer[this.lineBytes++] = (byte)value;
      this.ascent = 15;
      this.descent = 5;
      this.lineWidth = this.width;
   }

   private boolean addLinkSlot(int id, int param) {
      int number = this.linkCount + 1;
      Image keyImage;
      if((keyImage = this.curStyle.getKeyImage(number)) == null) {
         keyImage = this.app.getKeyImage(number);
      }

      CellPainter icon;
      int slotWidth = (icon = this.app.cellPainter).getWidth();
      int bottom = icon.getBottom();
      int above = icon.getHeight() - bottom;
      if(keyImage != null) {
         slotWidth = keyImage.getWidth() + 5;
         above = keyImage.getHeight() - bottom;
      }

      if(slotWidth + this.lineWidth > this.width) {
         return false;
      } else {
         this.lineBuffer[this.lineBytes++] = (byte)slotWidth;
         this.lineBuffer[this.lineBytes++] = 2;
         this.linkIds[this.linkCount] = id;
         this.linkParams[this.linkCount++] = param;
         this.lineBuffer[this.lineBytes++] = 96;
         this.lineBuffer[this.lineBytes++] = (byte)this.linkCount;
         int grow;
         if((grow = above - this.ascent) > 0) {
            this.ascent += grow;
         }

         if((grow = bottom - this.descent) > 0) {
            this.descent += grow;
         }

         this.lineWidth += slotWidth;
         return true;
      }
   }

   private boolean addImage(int id, boolean extended) {
      Image image;
      if((image = extended?this.quest.getImage(id):this.quest.loadImage(id)) == null) {
         return true;
      } else {
         int imageWidth = image.getWidth();
         if(this.ascent + this.descent > 0 && imageWidth + this.lineWidth > this.width) {
            return false;
         } else {
            int imageHeight = image.getHeight();
            int grow;
            if((grow = imageHeight - this.ascent) > 0) {
               this.ascent += grow;
            }

            this.lineWidth += imageWidth;
            this.lineBuffer[this.lineBytes++] = (byte)imageWidth;
            if(extended) {
               this.lineBuffer[this.lineBytes++] = 2;
               this.lineBuffer[this.lineBytes++] = 122;
               this.lineBuffer[this.lineBytes++] = (byte)(id & 255);
            } else {
               this.lineBuffer[this.lineBytes++] = 1;
               this.lineBuffer[this.lineBytes++] = (byte)(id | 128);
            }

            return true;
         }
      }
   }

   private void addText(int textWidth, int start, int end, boolean hyphen) {
      this.addColorChange();
      this.updateMetrics();
      int length = end - start;
      this.lineBuffer[this.lineBytes++] = (byte)textWidth;
      this.lineBuffer[this.lineBytes++] = hyphen?(byte)(length + 2):(byte)(length + 1);
      this.lineBuffer[this.lineBytes++] = (byte)this.fontIndex;
      System.arraycopy(this.textBytes, start, this.lineBuffer, this.lineBytes, length);
      this.lineBytes += length;
      if(hyphen) {
         this.lineBuffer[this.lineBytes++] = 45;
      }

      this.lineWidth += textWidth;
   }

   private void addColorChange() {
      int color = this.curStyle.getColor(this.textColor);
      if(this.hasCursor || color != 0) {
         this.lineBuffer[this.lineBytes++] = 0;
         this.lineBuffer[this.lineBytes++] = 4;
         this.lineBuffer[this.lineBytes++] = 121;
         this.lineBuffer[this.lineBytes++] = (byte)(color >>> 16 & 255);
         this.lineBuffer[this.lineBytes++] = (byte)(color >>> 8 & 255);
         this.lineBuffer[this.lineBytes++] = (byte)(color & 255);
      }

   }
}
