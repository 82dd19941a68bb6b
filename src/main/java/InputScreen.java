/*
 * Collects text, number or date input on a Form and hands the answer back through fields that the
 * caller polls. Each show method builds the form, sets showing to true and cancelled to false, and
 * makes the form current. commandAction later stores the answer, switches back to app.gameCanvas
 * and clears showing. Every OK button is its own Command object, so commandAction identifies which
 * form sent it by reference. Result fields are not cleared when a new input starts, so after a
 * cancel they still hold the previous answer.
 */
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class InputScreen extends Canvas implements CommandListener
{
    public boolean showing = false;
    public boolean cancelled = false;
    /**
     * textValue comes from text input, extraValue from number input, and dateValue from the
     * day/month/year form as DDMMYYYY.
     */
    public String textValue, extraValue, dateValue;
    public Date pickedDate;   
    public Form form;
    private MainClass app;
    public String title;

    private Command okCommand = new Command("Ok", Command.SCREEN, 0);
    private Command okTextCommand = new Command("Ok", Command.SCREEN, 0);
    private Command okIgnoreCommand = new Command("Ok", Command.SCREEN, 0);
    private Command okFieldsCommand = new Command("Ok", Command.SCREEN, 0);
    private Command okDateCommand = new Command("Ok", Command.SCREEN, 0);
    private Command okDmyCommand = new Command("Ok", Command.SCREEN, 0);
    private Command cancelCommand = new Command("Cancel", Command.BACK, 0);
    private TextField textField;
    private DateField dateField;
    private TextField optionalField1, optionalField2, optionalField3, optionalField4;
    private TextField dayField, monthField, yearField;

    
    
    /**
     * The form takes its title from the title field, while the title argument labels the text box;
     * text is the initial value and maxsize the character limit.
     */
    public final void showTextInput(MainClass app, String title, String text, int maxsize)
    {
        this.app = app;
        showing = true;
        cancelled = false;
        textField = new TextField(title, text, maxsize, TextField.ANY);
        Display display = this.app.getDisplay();

        form = new Form(this.title);
        form.append(textField);
        
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        display.setCurrent(form);
    }

    public final void showNumberInput(MainClass app, String title, String text, int maxsize)
    {
        this.app = app;
        showing = true;
        cancelled = false;
        // NUMERIC limits entry to digits, and this form's OK button stores the answer in
        // extraValue rather than textValue.
        textField = new TextField(title, text, maxsize, TextField.NUMERIC);
        Display display = this.app.getDisplay();

        form = new Form(this.title);
        form.append(textField);

        form.addCommand(okTextCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        display.setCurrent(form);
    }

    public final void showDateInput(MainClass app,  String title, String text, String day, String month, String year)
    {
        this.app = app;

        showing = true;
        cancelled = false;

        String day1 = null;
        String month1 = null;
        String year1 = null;
        
        // text is read as DDMMYYYY: "25122009" fills 25, 12 and 2009, while a shorter string such
        // as "2512" leaves the year box empty.
        if(text != null)
        {
            if(text.length() >= 2)
                day1 = text.substring(0, 2);

            if(text.length() >= 4)
                month1 = text.substring(2, 4);

            if(text.length() >= 8)
                year1 = text.substring(4, 8);
        }

        // A null label falls back to a default prompt.
        if(day == null)
            day = "Day [DD]:";
        if(month == null)
            month = "Month [MM]:";
        if(year == null)
            year = "Year [YYYY]:";

        dayField = new TextField(day, day1, 2, TextField.NUMERIC);
        monthField = new TextField(month, month1, 2, TextField.NUMERIC);
        yearField = new TextField(year, year1, 4, TextField.NUMERIC);

        Display display = this.app.getDisplay();

        form = new Form(this.title);
        form.append(dayField);
        form.append(monthField);
        form.append(yearField);

        form.addCommand(okDmyCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);

        display.setCurrent(form);
    }
    
    public final void commandAction(Command c, Displayable d)
    {
        // These are separate ifs, but each Command is a distinct object, so at most one branch
        // matches per call.
        if (c == okCommand)
        {
            textValue = textField.getString();
            app.display.setCurrent(app.gameCanvas);
            showing = false;
        }

        if (c == okTextCommand)
        {
            extraValue = textField.getString();
            app.display.setCurrent(app.gameCanvas);
            showing = false;
        }

        if (c == okIgnoreCommand)
        {
            String ignore = textField.getString();
            app.display.setCurrent(app.gameCanvas);
            showing = false;
        }

        if (c == okDateCommand)
        {
            pickedDate = dateField.getDate();
            System.out.println("fecha:<" + pickedDate + ">");
            app.display.setCurrent(app.gameCanvas);
            showing = false;
        }

        if (c == okDmyCommand)
        {
            String day = dayField.getString();
            String month = monthField.getString();
            String year = yearField.getString();

            // Empty boxes default to day 01, month 01 and year 2010.
            if(day == null || day.length() == 0)
                day = "01";

            if(month == null || month.length() == 0)
                month = "01";

            if(year == null || year.length() == 0)
                year = "2010";

            // Day and month are zero-padded to two digits. A shorter year is padded to three
            // digits and then given a leading 2, so "9" becomes "2009" and "95" becomes "2095";
            // four digits pass unchanged.
            while(day.length() < 2)
                day = "0" + day;
            while(month.length() < 2)
                month = "0" + month;
            while(year.length() < 3)
                year = "0" + year;
            if(year.length() == 3)
                year = "2" + year;
            
            // Example: day "5", month "3" and year "9" give "05032009".
            dateValue = day + month + year;
            app.display.setCurrent(app.gameCanvas);
            showing = false;
        }
        
        if (c == okFieldsCommand)
        {
            String field1, field2, field3, field4;
            field1 = field2 = field3 = field4 = null;

            if(optionalField1 != null)
                field1 = optionalField1.getString();
            if(optionalField2 != null)
                field2 = optionalField2.getString();
            if(optionalField3 != null)
                field3 = optionalField3.getString();
            if(optionalField4 != null)
                field4 = optionalField4.getString();
            
            app.display.setCurrent(app.gameCanvas);
            showing = false;
        }

        // Cancel leaves every result field as it was, so callers must check cancelled before using
        // one.
        if (c == cancelCommand)
        {
            app.display.setCurrent(app.gameCanvas);
            showing = false;
            cancelled = true;
        }
    }

   /**
    * Nothing is drawn here; the show methods put only the Form on screen.
    */
   public final void paint(Graphics g)
   {

   }
}
