/*
 * Starts the game after applying launch settings. launch reads a decoded status payload for the
 * debug flag and the server prefix. In non-release builds it may take the version from a file and,
 * with debug on, show a blocking options dialog. That dialog waits on this object's monitor, so it
 * only moves on after another thread notifies this object. Mode 3 runs GameMain on the calling
 * thread; other modes call start.
 */
package unnamed;

public class DebugLauncher extends RequestQueue implements ResumeListener {

    private void runDebugBilling() {
        try {
            // Option 0 enables debug mode and option 1 connects to the production environment;
            // debug starts checked.
            OptionList options = new OptionList(2);

            ItemInfo info = new ItemInfo(Platform.getVersion(), 60, 1, 0);

            options.addOption("デバッグモード有効");
            options.addOption("本番環境に接続");
            options.check(0);

            Dialog dialog = new Dialog();
            dialog.setTitle("起動オプション("+Platform.getVersion()+")");
            dialog.add(new Button("開始"));
            dialog.add(options);

            dialog.add(new TextItem("バージョン"));
            dialog.add(info);
            dialog.add(new TextItem(VersionInfo.text));
            dialog.setListener(this);

            Screen2.show(dialog);

            synchronized (this) {
                while (true) {
                    wait();

                    // Each wake re-checks the choices: with production unchecked it proceeds;
                    // otherwise it asks for confirmation and waits again if the user declines.
                    if (!options.isChecked(1)) {
                        break;
                    } else if (ErrorReporter.confirm("本当に本番環境で開始しますか?")) {
                        break;
                    }
                }
            }

            // The dialog's choices replace the debug flag and version already read from the
            // payload in launch.
            Flags.flagTwo = options.isChecked(0);

            Platform.setVersion(info.getText());
            if (options.isChecked(1)) {
                // Production gets a fixed prefix; otherwise the prefix from the status payload
                // stays.
                ServerProtocol.prefix = "gumma";
            }
        }
        catch (Exception e) {
            //Ignored
        }
    }

    public void launch() {
        StatusFile s = new StatusFile(ArrayUtil.decode(getPayload()));
        Flags.flagTwo = s.getBoolean("dbg", false);
        ServerProtocol.prefix = s.getString("url_set", "");

        if (!Platform.isReleaseBuild()) {
            // Only the first line of the version file is used, and only if the file exists.
            String path = s.getValue("ver_file");
            try {
                if (DefaultFileSource.instance.exists(path)) {
                    String ver = AssetReader.readLines(DefaultFileSource.instance, path)[0];
                    Platform.setVersion(ver);
                }
            }
            catch (Exception e) {
                //Ignored
            }

            if (Flags.flagTwo) {
                runDebugBilling();
            }
        }

        if (Platform.getMode() == 3)
            new GameMain().run();
        else
            new GameMain().start();
    }

    @Override
    public void onResume() {
        // Only flags the BGM player for resuming; no playback starts here.
        BgmPlayer b = BgmPlayer.instance;
        if (b != null) {
            b.pendingResume = true;
        }
    }

}
