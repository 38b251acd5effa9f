/*
 * Interprets script command strings of the form name(arg,...). execute splits the text into string
 * arguments, maps the name to its position in commandNames and applies the matching change to
 * GameCanvas or MapScene fields. Numeric arguments go through Integer.parseInt, so a malformed
 * number throws NumberFormatException to the caller. roleMove, scriptDone and reload have helper
 * methods, and an unknown name matches no case and does nothing.
 */
package ranger;

import app.sprite.TileSheet;

final class ScriptCommandRunner {
   private GameCanvas game;
   private MapScene state;
   private String[] commandNames;

   ScriptCommandRunner(GameCanvas game, MapScene state) {
      this.game = game;
      this.state = state;
      // The order of these names defines the case numbers in execute's switch, so the two must
      // change together.
      this.commandNames = new String[12];
      this.commandNames[0] = "dialog";
      this.commandNames[1] = "gamePend";
      this.commandNames[2] = "battleEndScript";
      this.commandNames[3] = "roleMove";
      this.commandNames[4] = "openGates";
      this.commandNames[5] = "mapPatrol";
      this.commandNames[6] = "mapSteady";
      this.commandNames[7] = "returnHome";
      this.commandNames[8] = "scriptDone";
      this.commandNames[9] = "showGTip";
      this.commandNames[10] = "showGuide";
      this.commandNames[11] = "reload";
   }

   // runs a command written as name(arg,arg,...)
   public final void execute(String command) {
      // The name is everything before the first '(' and the arguments lie between it and the last
      // ')'. Without '(' the substring call throws StringIndexOutOfBoundsException.
      String name = command.substring(0, command.indexOf('('));
      String argText = command.substring(command.indexOf('(') + 1, command.lastIndexOf(')'));
      char[] chars = argText.toCharArray();
      int length = chars.length;
      StringBuffer buffer = new StringBuffer();
      // There is always one more argument than there are commas, so "()" yields one empty string
      // and "a,,b" yields three. Spaces are kept, so " 3" would fail Integer.parseInt.
      int argCount = 1;
      int i = 0;

      while(i < length) {
         if(chars[i] == ',') {
            ++argCount;
         }

         ++i;
      }

      String[] args = new String[argCount];
      int pos = 0;
      int argIndex = 0;

      while(pos < length) {
         char ch;
         if((ch = chars[pos]) == ',') {
            args[argIndex] = buffer.toString();
            ++argIndex;
            buffer.setLength(0);
         } else {
            buffer.append(ch);
         }

         ++pos;
      }

      // The text after the final comma, or all of it when there is no comma, becomes the last
      // argument.
      args[argIndex] = buffer.toString();
      switch(this.findCommand(name)) {
      case 0:
         int dialogId = Integer.parseInt(args[0]);
         this.game.scriptPhase = 2;
         // The dialog id is turned into its position in state.dialogIds, and the text reveal
         // restarts from one character.
         this.game.dialogIndex = MapScene.indexOf(dialogId, this.state.dialogIds);
         this.game.slotScroll = 0;
         this.game.scriptBusy = false;
         this.game.textRevealed = false;
         this.game.revealCount = 1;
         this.game.revealTime = System.currentTimeMillis();
         return;
      case 1:
         // Starts a delay of the given milliseconds, measured from now.
         int duration = Integer.parseInt(args[0]);
         this.game.scriptWaiting = false;
         this.game.delayStart = System.currentTimeMillis();
         this.game.delayMs = duration;
         return;
      case 2:
         this.state.endScriptId = Integer.parseInt(args[0]);
         this.state.pendingStart = true;
         return;
      case 3:
         this.moveRole(args);
         return;
      case 4:
         this.state.openGates();
         return;
      case 5:
         this.state.mapPatrol = true;
         return;
      case 6:
         this.state.mapPatrol = false;
         return;
      case 7:
         this.game.countdownMs = Integer.parseInt(args[0]);
         this.game.countdownActive = true;
         return;
      case 8:
         this.markScriptDone(args);
         return;
      case 9:
         this.game.tutorialAsk = true;
         return;
      case 10:
         if(this.game.tutorialOn) {
            // Only acts while the tutorial is on; step 1 shows tutorialTexts[0].
            this.game.tutorialStep = Integer.parseInt(args[0]);
            // tutorialStep counts from 1.
            this.game.popupText = this.game.tutorialTexts[this.game.tutorialStep - 1];
            this.game.popupVisible = true;
         }
         return;
      case 11:
         this.reload();
         break;
      default:
         break;
      }
   }

   private int findCommand(String name) {
      for(int i = 0; i < this.commandNames.length; ++i) {
         if(name.equals(this.commandNames[i])) {
            return i;
         }
      }

      return -1;
   }

   private void moveRole(String[] args) {
      int roleId = Integer.parseInt(args[0]);
      int dx = Integer.parseInt(args[1]);
      int dy = Integer.parseInt(args[2]);
      int moveMode = Integer.parseInt(args[3]);
      int i = 0;

      // Units are scanned until the first null slot. Non-player, non-enemy units are skipped
      // before the Hero cast, and so are roles whose typeId differs.
      while(i < this.state.units.length && this.state.units[i] != null) {
         Hero role;
         if(!this.state.units[i].isPlayer() && !this.state.units[i].isEnemy() || (role = (Hero)this.state.units[i]).typeId != roleId) {
            i++;
            continue;
         }

         // The dx argument is negated for a role with facing 2.
         if(role.facing == 2) {
            dx = -dx;
         }

         MapScene.walkIn(role, dx, dy);
         role.moveMode = moveMode;
         // Only the first matching role moves; moveMode 1 also clears scriptReady.
         if(role.moveMode == 1) {
            this.game.scriptReady = false;
            return;
         }
         break;
      }
   }

   // stores the value in the first free slot
   private void markScriptDone(String[] args) {
      int value = Integer.parseInt(args[0]);

      // A 0 entry counts as free; when no entry is 0, the value is dropped.
      for(int i = 0; i < this.state.playedScripts.length; ++i) {
         if(this.state.playedScripts[i] == 0) {
            this.state.playedScripts[i] = value;
            return;
         }
      }
   }

   private void reload() {
      try {
         int map = this.game.mapIndex;

         // Sprites flagged 1 for the current map are dropped first so that System.gc can reclaim
         // them before new sheets load.
         for(int i = 0; i < this.state.stageUnitTypes[map].length; ++i) {
            if(this.state.stageFlags[map][i] == 1) {
               this.state.mapSprites[i] = null;
            }
         }

         System.gc();

         for(int i = 0; i < this.state.stageUnitTypes[map].length; ++i) {
            if(this.state.stageFlags[map][i] == 2) {
               // For example, unit type 12 loads resourcePath + "mp12.anu" into the same slot
               // index.
               String path = this.game.resourcePath + "mp" + this.state.stageUnitTypes[map][i] + ".anu";
               this.state.mapSprites[i] = TileSheet.load(path, true, ResourceLoader.getDefault());
            }
         }
      } catch (Exception e) {
         // a failed reload is ignored
      }
   }
}
