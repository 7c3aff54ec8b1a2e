package unnamed;

// Runs a few bytes of script on an actor of their own, in place of the game's script, and gives it back.
public class Script
{
    public static ScriptActor run(int... code)
    {
        // Index 0 of the temporary script runs on a new actor; the game's script is then put back.
        byte[] saved = ScriptActor.script;
        ScriptActor.script = new byte[code.length];
        for (int i = 0; i < code.length; i++)
        {
            ScriptActor.script[i] = (byte) code[i];
        }
        ScriptActor actor = new ScriptActor(0, (short) 0);
        actor.runScript(0);
        ScriptActor.script = saved;
        return actor;
    }
}
