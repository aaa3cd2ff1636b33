/*
 * Editor for a new party: a scrolling list holds a name row and seven spinners, and choosing any
 * spinner row shows a confirmation built by buildPartyWindow. Confirming starts a save task at
 * once or, when BattleSlots.instance.ready is true, only sets pendingSave. draw polls on every
 * frame: it copies submitted name text into titleLabel, waits for the save task and shows its
 * outcome, or finishes the pending save. On success both paths record the settings with
 * BattleUtils.setBattleResult, set saved to 1 and update the player phase; PartyMainMenu reads
 * saved when this widget closes.
 */
package unnamed;

public class PartyMenu2 extends ActionWidget implements CursorListener {
   private SelectionList  menuWindow;
   private  Spinner optionA;
   private  Spinner   optionB;
   private   Spinner   optionC;
   private  Spinner optionD;
   private  Spinner optionF;
   private  Spinner optionE;
   private Spinner optionG;
   private ChoiceWindow confirmDialog;
   private ChoiceWindow  messageBox;
   private  TextLabel headerLabel;
   private  TextLabel  titleLabel;
   private   TextInput textInput;
   private String[][] texts; 
   /**
    * This is the save task started from the confirm dialog; draw clears it once it is complete, so
    * a non-null value means a save is in progress.
    */
   private   CallRecord  pendingTask;
   private       BattleSlots saveData;
    /**
     * Set when confirmation arrives while BattleSlots.instance.ready is true; draw consumes it on
     * a later frame where ready is still true.
     */
    private boolean pendingSave;
   // 1 once the party has been registered
   public int  saved;

   public PartyMenu2() {
      saved = 0;
      pendingSave = false;
      setListener(this);
      texts = TextUtil.wrapTextRows("ui/txt/party_menu.txt", ResourceLoader.getInstance());
      saveData = new BattleSlots();
      textInput = new TextInput();
      titleLabel = new TextLabel(null, TextUtil.scaleX(200), TextUtil.scaleX(32));
      GaugeRenderer  renderer1 = new GaugeRenderer();
       renderer1.setBounds(TextUtil.scaleX(4),TextUtil.scaleX(4),TextUtil.scaleX(4),TextUtil.scaleX(4));
       titleLabel.setRenderer(renderer1);
      titleLabel.setAlpha(63);
      titleLabel.highlighted = true;
      titleLabel.enabled = true;
      optionA = new Spinner(texts[0][0],  20, TextUtil.scaleX(40),  PlayerStatus.maxLevel, 1,  PlayerStatus.maxLevel, 1, 0,  3);
      optionA.highlighted = true;
      optionB = new Spinner(texts[0][1],  20, TextUtil.scaleX(40), 1,  1, PlayerStatus.maxLevel, 1, 0, 3);
     optionB.highlighted = true;
     optionC = new Spinner(texts[0][2], 20, TextUtil.scaleX(40),  new String[]{"OFF", "ON"},   1,0);
     optionC.highlighted = true;
     optionD = new Spinner(texts[0][3], 20, TextUtil.scaleX(40),  new String[]{ "OFF","ON"},  1,  0);
     optionD.highlighted = true;
     optionE = new Spinner(texts[0][4], 20, TextUtil.scaleX(40),  new String[]{ "OFF", "ON" },  1,0);
     optionE.highlighted = true;
     optionF = new Spinner(texts[0][5], 20, TextUtil.scaleX(40), new String[]{"OFF", "ON" }, 1,  0);
     optionF.highlighted = true;
     int battleCharCount  = BattleSlots.instance.count ;
      // A count of 0 is treated as 1, so optionG runs up to 4 minus the member count: 2 members
      // give a maximum of 2, and an empty roster gives 3.
      if (battleCharCount ==0) battleCharCount = 1;
       optionG = new Spinner(texts[0][6], 20, TextUtil.scaleX(40), 4-battleCharCount,  1,4-battleCharCount, 1,  0, 3);
      optionG.highlighted = true;
       titleLabel.posX = TextUtil.scaleX(4);
       optionA.posX = TextUtil.scaleX(24);
       optionB.posX = TextUtil.scaleX(24);
       optionC.posX = TextUtil.scaleX(24);
       optionD.posX = TextUtil.scaleX(24);
      optionE.posX = TextUtil.scaleX(24);
       optionF.posX = TextUtil.scaleX(24);
       optionG.posX = TextUtil.scaleX(24);
       titleLabel.posY = TextUtil.scaleX(18);
       optionA.posY = TextUtil.scaleX(65);
      optionB.posY = TextUtil.scaleX(78);
       optionG.posY = TextUtil.scaleX(91);
      optionC.posY = TextUtil.scaleX(117);
       optionD.posY  = TextUtil.scaleX(130);
      optionE.posY = TextUtil.scaleX(143);
      optionF.posY = TextUtil.scaleX(156);
       headerLabel  = new TextLabel("", titleLabel.getWidth() + TextUtil.scaleX(8), TextUtil.scaleX(12));
      headerLabel.align  = 96;
       Object[] children = { headerLabel, new TextLabel(texts[0][7]),
                                 new TextLabel(texts[0][8]), new TextLabel(texts[0][9]) };
       int [] sizes = { TextUtil.scaleX(4), TextUtil.scaleX(35), TextUtil.scaleX(38) };
        LinearLayout2  header = new  LinearLayout2(children, sizes,1, 1);
      // Row order sets the cursor indexes: row 0 is titleLabel, which onChange treats as the name
      // field, and every other row leads to the confirmation.
      menuWindow = new SelectionList(new  Component[] { titleLabel, optionA,optionB, optionG,
               optionC, optionD,  optionE,  optionF});
      menuWindow.setListener(this);
      menuWindow.setRenderer(new ScrollBar());
      menuWindow.setHeader(header);
       menuWindow.subOffsetY  = TextUtil.scaleX(-114);
       menuWindow.cursorStyle  =  2;
       menuWindow.width = TextUtil.scaleX(216);
      menuWindow.height = TextUtil.scaleX(182);
      menuWindow.setPosition((Display3.getWidth() - menuWindow.getWidth()) / 2, (Display3.getHeight() - menuWindow.height) / 2);
      addChild(menuWindow);
      titleLabel.setText("");
      menuWindow.show();
   }

    private ChoiceWindow createChoice(int title, int defaultIndex, Object message) {
        return UiBuilder.newDialog(title, defaultIndex, message, this, this);
    }


// Builds the confirmation body that lists the chosen party settings.
public static LinearLayout2 buildPartyWindow(String teamName, int chars, int labor, 
      int members, int rain, int braningBP, int retreatBP,
       int snow, int vtable) {
  // The first a entries collect the texts of the switches that are 1, in rain, braningBP,
  // retreatBP, snow order. labels gets one extra slot for texts[1][vtable+6]. Example: with rain
  // and snow on, a is 2 and labels holds texts[0][2], texts[0][5] and texts[1][6] for vtable 0.
  String[]   howText = new String[] { "", "", "", "" };
     String[][] texts = TextUtil.wrapTextRows("ui/txt/party_menu.txt", ResourceLoader.getInstance());
     int a = 0;
     if (rain  == 1) howText[a++] = texts[0][2];
     if (braningBP  == 1) howText[a++] = texts[0][3];
     if (retreatBP == 1) howText[a++] = texts[0][4];
     if  (snow  == 1) howText[a++] = texts[0][5];
      String[] labels = new String[a+1];
        for (int n=0; n<a; n++) labels[n] = howText[n];
       labels[a] = texts[1][vtable+6] ;
   String[] wrappedDescription = TextUtil.wrapText(teamName, TextUtil.scaleX(192));
   String[] description = new String[] { "", "" };
   // the comment does not fit into two lines
   if (description.length < wrappedDescription.length)
      GameLoop.log("party_comment:"  + teamName);
    // Only the first two wrapped lines are shown; shorter text leaves the unused line as an empty
    // string.
    a = Math.min(wrappedDescription.length, description.length);
   for (int n=0; n<a; n++)  description[n] = wrappedDescription[n];
   String[] labels2 = new String[] {  texts[1][0],description[0], description[1],
         texts[1][1] + "　" + chars + Theme.waveDash + labor, 
         texts[1][2]  + "　" + members + texts[1][3], texts[1][4] + "　　" };
       TextLabel  renderer1 = new TextLabel(labels2);
       renderer1.align = 96;
       TextLabel renderer2 = new TextLabel(labels);
      renderer2.align = 96;
      Button2  divider = new Button2(0, 0,TextUtil.scaleX(160), 0, Theme.OLIVE, 1);
       // The same divider instance sits above and below the two text blocks.
       Object[] children = { texts[1][5], divider, renderer1,renderer2, divider };
       
       LinearLayout2 windows2 = 
                         new LinearLayout2(children, new int[]{TextUtil.scaleX(3),TextUtil.scaleX(5),
               TextUtil.scaleX(0), TextUtil.scaleX(3), TextUtil.scaleX(5) },  1, 1);
      return windows2;
   }

   /**
    * Reuses the wait box while it is still open and builds a new one only when none exists or the
    * old one has closed, so a second box is not opened while one is showing.
    */
   private void ensureMessageBox() {
     if (messageBox ==null) {   
         messageBox = createChoice(0, 0, MessageLog.getMessage(398) );
         messageBox.inputLocked = true;
         messageBox.animated = true;
      } else if  (messageBox.isClosed()) {
         messageBox = createChoice(0, 0, MessageLog.getMessage(398));
         messageBox.inputLocked = true;
         messageBox.animated = true;
      }
   }

   
    // Without lines a default message is picked from the result code.
    public void showError(int reason, String[] args, int requirementNo) {
    if (args != null) {
      if (Flags.flagTwo ==true) {
        // With flagTwo set, the result code is appended to the caller's last line, which changes
        // the passed array in place; for example, code 500 adds ":500" to that line.
        int lastIndex = args.length - 1;
        args[lastIndex] = args[lastIndex] + ":" + requirementNo;
      }
    } else if (reason == 201) {
      // With null lines, 201 and 202 map to their own messages and any other code maps to message
      // 401.
      args = new String[] { MessageLog.getMessage(399) };
    }
     else if (reason == 202) {
      args = new String[] { MessageLog.getMessage(400) };
    }
     else args = new String[] { MessageLog.getMessage(401) };
    createChoice(0, 2, args);
  }

   @Override
   public void onChange(Component source, int  changeCode, int value) {
      if (source == menuWindow) {
         if (changeCode == 1) {
            // A negative cursor index skips both branches but still falls through to setState(1,
            // 0).
            if (menuWindow.getCursorIndex() >= 0) {
               if (menuWindow.getCursorIndex() == 0) {
                  textInput.open(2, 64);
               } else {
                 confirmDialog  = createChoice(2, 0, 
                         buildPartyWindow(titleLabel.getText(), optionB.getIndex(), 
                         optionA.getIndex(), optionG.getIndex(), optionC.getCurrent(),
                         optionD.getCurrent(), optionE.getCurrent(), optionF.getCurrent(), 0));
                 // The arguments follow buildPartyWindow's order: optionB goes in as chars and
                 // optionA as labor, shown as a range, and optionG goes in as members.
                 menuWindow.dismiss();
               }
            }
            setState(1, 0);
         }
         else if (changeCode == 2) {
            Object changedItem  = menuWindow.getCursorItem();
               if (changedItem ==optionA)  {
                  // These two limits keep optionB no higher than optionA, so the range shown from
                  // chars to labor stays ordered. For example, with B at 10, A can go no lower
                  // than 10.
                  optionA.min  = optionB.getIndex();
               }
            if (changedItem == optionB) {
               optionB.max = optionA.getIndex();
            } 
           // at least one of the four switches has to stay ON
           if (changedItem ==  optionC) {
              // If the other three switches are all 0, this switch's minimum becomes 1 so it
              // cannot go to 0; otherwise 0 is allowed again. Only the switch that changed is
              // checked, against the others' current indexes.
              if (optionD.getIndex()==0&&optionE.getIndex()==0&&optionF.getIndex()==0) {
                 optionC.min = 1;
              } else {
                 optionC.min = 0;
              }
           }
           if (changedItem == optionD) {
              if (optionC.getIndex()==0&&optionE.getIndex()==0&&optionF.getIndex()==0) {
                 optionD.min = 1;
              } else {
                 optionD.min = 0;
              }
          }
          if (changedItem ==optionE) {
             if (optionC.getIndex()==0&&optionD.getIndex()==0&&optionF.getIndex()==0) {
                optionE.min = 1;
             } else {
                optionE.min = 0;
             }
          }
          if (changedItem == optionF) {
             if (optionC.getIndex()==0&&optionD.getIndex()==0&&optionE.getIndex()==0) {
                optionF.min = 1;
             } else {
                optionF.min = 0;
             }
          }  
        } else if (changeCode == 5) {
          deactivate();
         }
      } else if (source == confirmDialog) {
         // A delay of 0 blocks a second confirmation while a save runs: delay becomes 2 when a
         // save starts and 1 after success.
         if (confirmDialog.delay ==0 && confirmDialog.getIndex()==0) {
            if (BattleSlots.instance.ready != true) {
               ensureMessageBox();
               TuusinManager.instance.reset();
               // The wait box is shown and TuusinManager is reset before the task is created; draw
               // then polls the returned task.
               pendingTask = saveData.createSave();
               confirmDialog.delay = 2;
            } else {
               // The save is deferred: draw finishes it without a save task while ready stays
               // true.
               pendingSave = true;
             }
         }
      }
   }

   @Override
   protected void draw(Graphics sb)  {
      String resultText;
      // Polled on every frame; submitted text is normalized, filtered as a nickname and cut to a
      // width of 64 before it becomes the party name.
      if (textInput.active !=false) {
         if (textInput.submitted)  {
            String enteredText = textInput.getText();
            if (enteredText != null) {
               resultText  = NameValidator.filterTextForNickname(NameValidator.instance.normalize(enteredText));
               titleLabel.setText(TextUtil.truncateToWidth(resultText, 64));
            }
         }
      }
      if (pendingTask != null && pendingTask.isComplete() ==true) {
         int saveResult = pendingTask.getResult();
         pendingTask = null;
         // The wait box closes before any outcome is handled, success or error.
         messageBox.deactivate();
         if (saveResult == 0) {
            // the four ON/OFF switches packed as bit flags
            long someBits  = (long)(optionC.getCurrent()| optionD.getCurrent() << 1 
                  | optionE.getCurrent() << 2 | optionF.getCurrent() << 3);
            BattleUtils.setBattleResult(2, optionB.getIndex(), optionA.getIndex(), someBits, 
                  optionG.getIndex(), titleLabel.getText());
            menuWindow.deactivate();
            confirmDialog.delay = 1;
            saved =1;
            // This path sets phase to basePhase plus 1, while the deferred path below adds the
            // member count instead.
            PlayerStatus.instance.phase  =   1 + PlayerStatus.instance.basePhase;
         } else if  (saveResult == 201)    {
           showError(saveResult, null, saveResult);
         } else if (saveResult == 202) {
           showError(saveResult, null, saveResult);
         } else {
            // Codes other than 0, 201 and 202 pass message 397 as the line, so showError skips its
            // own defaults.
            showError(saveResult, new String[] { MessageLog.getMessage(397) }, saveResult);
         }
      } 
       else if (BattleSlots.instance.ready == true) {
           if (pendingSave == true) {
               long someBits  = (long)(optionC.getCurrent()| optionD.getCurrent() << 1 | optionE.getCurrent() 
                      << 2 | optionF.getCurrent() << 3);
              BattleUtils.setBattleResult(2, optionB.getIndex(), optionA.getIndex(), someBits, 
                      optionG.getIndex(), titleLabel.getText());
             menuWindow.deactivate();
              confirmDialog.delay = 1;
              saved = 1;
               pendingSave = false;
            PlayerStatus.instance.phase =    BattleSlots.instance.count + PlayerStatus.instance.basePhase;
        }
      }
   } 

   @Override
   protected void onReset() {
   }

   // ignored while the text input is open
   @Override
   public void close() {
      if (textInput.active == false) {
        super.close();
      }
   }
 
}
