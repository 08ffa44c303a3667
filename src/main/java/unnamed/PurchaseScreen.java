/*
 * Shows a purchase or demo-notice form and ends the MIDlet on Exit. setMode builds the form for
 * the given mode. In demo mode it checks whether the messaging API is present and reads the
 * Buy-Code, Buy-Number, Buy-Price and Buy-Message application properties to fill a message
 * template. The MIDlet sits in a static field set by the constructor, so an instance must be built
 * before setMode is called.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class PurchaseScreen
implements CommandListener {

  // Commands:
  private static Command exitCommand = new Command("Exit", Command.EXIT, 1);
  private static Command buyCommand = new Command("Buy", Command.OK, 1);
  private static Form form;

  public static int mode;
  // mode constants
  private static final int  MODE_DEMO = 1;
  private static final int  MODE_WITHOUT_SMS = 3;

  // 2 - purchase via SMS, 1 - no messaging API, 0 - purchase properties missing
  private static int state = 2;
  private static String message;
  private static String buyCode;
  private static String buyNumber;
  private static String buyTemplate = "To purchase the full game send an SMS with the code #BUY_CODE# to number #BUY_NUMBER#. #BUY_MESSAGE#";
  private static String priceTemplate = "Cost of order:#BUY_PRICE#";
  private static String waitingMessage = "Wait for sending SMS.";
  private static String sentMessage = "SMS successfully sent!";
  private static String errorMessage = "Error sending SMS.";
  private static String demoBuyText = "To purchase the full version via SMS please just click \"Buy\". #BUY_MESSAGE#";
  private static String demoMessage = "This is a demo version to continue the game, please buy the full version!";
  private static String pressBuyMessage = "Press \"Buy\" button to open game purchase page.";
  private static String storeUrl = "http://store.ovi.com/publisher/SamplePublisher/";
  private static String fallbackStoreUrl = "http://store.ovi.com/publisher/SamplePublisher/";
  private static String nowapPlaceholder = "${msgenowap}";

  private PurchaseScreen() {
  }

  public PurchaseScreen(Object mm) {
    // Passing anything other than a MIDlet throws ClassCastException here.
    midlet = (MIDlet)mm;
    return;
  }

  // Methods:
  public void setMode(int mode) {
    PurchaseScreen.mode = mode;

    if (mode == MODE_DEMO || mode == MODE_WITHOUT_SMS) {
      // show form with title
      form = new Form("IncaJewelsII - Demo");
      Ticker ticker = new Ticker("This is a trial-version of IncaJewelsII");
      form.setTicker(ticker);
    }

    if (mode == MODE_DEMO) {
      // Payment way definition and message
      try {
        // Only the presence of the class is tested; when it cannot be loaded, state 1 selects the
        // template that tells the user which code to send and to which number.
        Class.forName("javax.wireless.messaging.Message");
      }
      catch (Exception e) {
        state = 1;
      }

      // Reading message parameters from manifest
      String code = null;
      String number = null;
      String price = null;
      String msg = null;
      try {
        code = midlet.getAppProperty("Buy-Code");
        number = midlet.getAppProperty("Buy-Number");
        price = midlet.getAppProperty("Buy-Price");
        msg = midlet.getAppProperty("Buy-Message");
      }
      catch (Exception e) {
      }

      // Code and number must both be non-empty, and at least one of price and message must be
      // non-empty; otherwise state 0 shows only the demo notice, with no Buy command.
      if (code == null || code.length() <= 0
          || number == null || number.length() <= 0
          || ( (price == null || price.length() <= 0)
          && (msg == null || msg.length() <= 0))) {
        state = 0;
        message = demoMessage;
      } else {
        if (state == 2) {
          // The custom message is used when it is non-null; otherwise the price line fills
          // #BUY_MESSAGE#, e.g. a Buy-Price of 3 gives "Cost of order:3".
          message = replacePlaceholder(demoBuyText, "#BUY_MESSAGE#",
                                       (msg != null
                                        ? msg : replacePlaceholder(priceTemplate,
              "#BUY_PRICE#", price)));
          buyCode = code;
          buyNumber = number;
        } else {
          buyTemplate = replacePlaceholder(buyTemplate, "#BUY_NUMBER#", number);
          buyTemplate = replacePlaceholder(buyTemplate, "#BUY_CODE#", code);
          message = replacePlaceholder(buyTemplate, "#BUY_MESSAGE#",
                                       (msg != null
                                        ? msg : replacePlaceholder(priceTemplate,
              "#BUY_PRICE#", price)));
        }
      }
      form.append(message);
      // Buy is offered only when SMS sending is possible and the properties are complete.
      if (state == 2)
        form.addCommand(buyCommand);
    } else
    if (mode == MODE_WITHOUT_SMS) {
      message = pressBuyMessage;
      form.append(message);
      form.addCommand(buyCommand);
    } else {
      // Any mode other than 1 or 3 shows an empty error form with only the Exit command.
      form = new Form("Error!");
    }
    form.addCommand(exitCommand);
    form.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(form);
  }

  // The methods of the event processing:

  public void commandAction(Command command, Displayable displayable) {

    // Events from any other displayable are ignored.
    if (displayable.equals(form)) {
      clearForm();
      form.removeCommand(exitCommand);
      if (command.equals(exitCommand)) {
        midlet.notifyDestroyed();
      }
    }
  }

  private static String replacePlaceholder(String message, String placeholder,
                                           String value) {
    int i;

    // Only the first occurrence is replaced: replacing #X# with 1 in "a #X# b #X#" gives "a 1 b
    // #X#".
    if ( (i = message.indexOf(placeholder)) != -1) {
      return message.substring(0, i) + value
          + message.substring(i + placeholder.length());
    } else {
      return message;
    }
  }

  private void clearForm() {
    int size = form.size();

    for (int i = 0; i < size; i++) {
      form.delete(i);
    }
  }

  // private static fields
  private static MIDlet midlet;

}
