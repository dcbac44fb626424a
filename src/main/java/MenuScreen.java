/*
 * Runs the screens shown before play starts: a slowly rocking background mesh with looping music,
 * plus a dialog whose contents depend on `state` (0 main menu, 1 login form, 2 registration form,
 * 3 settings, 4 help text). showScreen builds the dialog for a mode and then records that mode in
 * `state`, so onCommand always reads the state of the screen on display. onCommand turns dialog
 * selections and actions into screen changes, setting changes or a credentials packet handed to
 * the network client. onNetworkCommand handles the server's reply: failure, success with the
 * server clock (which queues canvas state 3), or a message to display.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class MenuScreen {

    public AnimatedNode model;
    public int state = -1;
    public int tick = 0;
    public Object music;
    public int gender = 0;

    public MenuScreen(final boolean fromLogo) {
        // Any connection left open by an earlier screen is dropped before the menu appears.
        GameCanvas.network.close();
        // Coming from the logo opens the main menu (mode 0); any other entry goes straight to the
        // login form (mode 1).
        final int type = (fromLogo ? 0 : 1);
        try {

            showScreen(type);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public final void dispose() {
        GameCanvas.scene.removeMesh(model);
        model = null;
        GameCanvas.music.stopMusic();
        GameCanvas.dialog.reset();
    }

    private void showScreen(int mode) throws Exception {
        // `state` is -1 only before the first showScreen on this instance, so the scene, mesh and
        // music are set up once and later screen changes only rebuild the dialog.
        if (this.state == -1) {
            GameCanvas.scene.setCameraPosition(0, 0, 20);
            GameCanvas.scene.setBackgroundColor(0, 0, 0);
            GameCanvas.scene.setLightColor(0xffffff);
            this.model = GameCanvas.scene.loadMesh("/msh/back.msh");
            SceneRenderer.translateNode(model, 0, 0, -16);
            GameCanvas.scene.addNode(model);
            // Starting at 40 makes the first swing in updateAnimation half as long as later ones.
            // Ticks 40 to 79 turn one way, and each following 80-tick block reverses, so the mesh
            // rocks about its starting angle.
            tick = 40 * 1;
            music = GameCanvas.music.loadMidi("/mid/menu.mid");
            MusicPlayer.startPlayback(music, true);
        }
        if (mode == 0) {
            GameCanvas.dialog.setItems(this, "Planet 1.0", new int[]{5, 5, 5, 5, 5}, new String[]{"Вход", "Регистрация", "Настройки", "Помощь", "Выход"}, 4);
        } else if (mode == 1) {
            System.out.println("Switch to enter, so close");
            GameCanvas.network.close();
            // The stored name and password are shown as the field values, so the form reopens with
            // the last entries already filled in.
            GameCanvas.dialog.setItems(this, "Вход", new int[]{1, 2}, new String[]{"Логин\n" + GameCanvas.playerName, "Пароль\n" + GameCanvas.password}, 5);
        } else if (mode == 2) {
            System.out.println("Switch to register, so close");
            GameCanvas.network.close();
            // The gender row shows the `gender` field, which onCommand changes before rebuilding
            // this form.
            GameCanvas.dialog.setItems(this, "Регистрация", new int[]{1, 2, 1, 3}, new String[]{"Логин\n" + GameCanvas.playerName, "Пароль\n" + GameCanvas.password, "Ник\n" + GameCanvas.nickname, "Пол\n" + ((gender == 0) ? "м" : "ж")}, 5);
        } else if (mode == 3) {
            GameCanvas.dialog.setItems(this, "Настройки", new int[]{3, 3, 3, 3}, new String[]{"Скорость вращения\n" + GameCanvas.rotationSpeed, "Сглаживание\n" + (CachedTexture.useFiltering ? "вкл." : "выкл."), "T9\n" + (InputMenu.useTextBox ? "вкл." : "выкл."), "Звук\n" + ((GameCanvas.music.enabled) ? "вкл." : "выкл.")}, 4);
        } else if (mode == 4) {
            GameCanvas.dialog.showTextWithTitle(this, "Помощь", "Добро пожаловать в Planet!\nЭто игра об истории человечества на другой планете.\nДля начала необходимо зарегистрироваться, и только потом вы сможете играть.\n(C) STUDIO.EXAMPLE");
        }
        // Assigned after the dialog is built, so an exception in setItems leaves the previous
        // state in place.
        this.state = mode;
    }

    public final void updateAnimation() {
        // With tick 100 (block 1, odd) the step is -0.005 about the Y axis. With tick 170 (block
        // 2, even) it is +0.005.
        SceneRenderer.rotateNode(this.model, ((this.tick / 80) % 2 == 0) ? 0.005f : -0.005f, 0, 1, 0);
        this.tick++;
    }

    public final void onCommand(int command, int action) {
        System.out.println("COMMAND " + this.state + " " + command);
        try {

            if (this.state == 0) {
                if (command == 0) {
                    showScreen(1);
                } else if (!GameCanvas.hasAccount && command == 1) {
                    showScreen(2);
                } else if (command == 2) {
                    showScreen(3);
                } else if (command == 3) {
                    showScreen(4);
                } else if (command == 4) {
                    Main.gameCanvas.queueState(99);
                }
                return;
            }
            if (this.state == 1 || this.state == 2) {
                // While the dialog is in mode 2, any command only rebuilds the current form and
                // the typed fields are not read.
                if (GameCanvas.dialog.mode == 2) {

                    if (this.state == 1) {
                        showScreen(1);
                    } else {
                        showScreen(2);
                    }
                    return;
                }
                // Action -3 selects gender 0 and -2 selects gender 1. The registration form is
                // rebuilt with the new label and the cursor is put back on the gender row, index
                // 3.
                if (action == -3) {
                    gender = 0;
                    showScreen(2);
                    GameCanvas.dialog.selectedIndex = 3;
                    return;
                } else if (action == -2) {
                    gender = 1;
                    showScreen(2);
                    GameCanvas.dialog.selectedIndex = 3;
                    return;
                }
                // The typed values are copied into the shared fields before confirming or going
                // back, so both paths keep what the user entered.
                GameCanvas.playerName = GameCanvas.dialog.getItemValue(0);
                GameCanvas.password = GameCanvas.dialog.getItemValue(1);
                if (this.state == 2) {
                    GameCanvas.nickname = GameCanvas.dialog.getItemValue(2);
                }
                // Action 0 confirms. The body holds byte 3, the name and the password, and
                // registration adds the nickname and a gender byte. The packet type is 0 for login
                // and 2 for registration.
                if (action == 0) {
                    // The dialog is marked busy until a network reply arrives.
                    GameCanvas.dialog.busy=true;
                    GameCanvas.saveSettings();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    IoVectorUtil.writeByte(bos, 3);
                    IoVectorUtil.writeString(bos, GameCanvas.playerName);
                    IoVectorUtil.writeString(bos, GameCanvas.password);
                    if (state == 2) {
                    IoVectorUtil.writeString(bos, GameCanvas.nickname);
                    IoVectorUtil.writeByte(bos, gender);
                    }
                    // start must come before enqueuePacket. start clears the queue and assigns
                    // writerThread, which enqueuePacket locks on, so enqueuing first would lose
                    // the packet or lock a stale or null thread. The packet stays queued until the
                    // writer thread has connected.
                    GameCanvas.network.start();
                    GameCanvas.network.enqueuePacket(state==1?(byte)0:(byte)2, bos.toByteArray());
                    bos.close();
                } else if (action == -1) {
                    // Captured before showScreen(0) overwrites `state`, so that returning from
                    // registration puts the cursor on the registration entry.
                    final boolean fromRegister = this.state == 2;
                    showScreen(0);
                    if (fromRegister) {
                        GameCanvas.dialog.selectedIndex = 1;
                    }
                }
                return;
            }
            if (this.state == 3) {
                // Action 0 leaves settings for the main menu with the settings entry selected, and
                // saves the changed values.
                if (action == 0) {
                    showScreen(0);
                    GameCanvas.dialog.selectedIndex = 2;
                    GameCanvas.saveSettings();
                    return;
                }
                if (command == 0) {
                    if (action == -3) {
                        // The speed cycles through 1 to 5. Decrementing from 1 gives 0, which
                        // wraps to 5, and incrementing from 5 gives 6, which wraps to 1.
                        GameCanvas.rotationSpeed--;
                        if (GameCanvas.rotationSpeed == 0) {
                            GameCanvas.rotationSpeed = 5;
                        }
                        showScreen(3);
                    } else if (action == -2) {
                        GameCanvas.rotationSpeed++;
                        if (GameCanvas.rotationSpeed == 6) {
                            GameCanvas.rotationSpeed = 1;
                        }
                        showScreen(3);
                    }

                } else if (command == 1) {
                    if (action == -3) {
                        CachedTexture.useFiltering = false;
                        showScreen(3);
                        // The selection is set after the rebuild so the cursor stays on the row
                        // just toggled.
                        GameCanvas.dialog.selectedIndex = 1;
                    } else if (action == -2) {
                        CachedTexture.useFiltering = true;
                        showScreen(3);
                        GameCanvas.dialog.selectedIndex = 1;
                    }
                } else if (command == 2) {
                    if (action == -3) {
                        InputMenu.useTextBox = false;
                        showScreen(3);
                        GameCanvas.dialog.selectedIndex = 2;
                    } else if (action == -2) {
                        InputMenu.useTextBox = true;
                        showScreen(3);
                        GameCanvas.dialog.selectedIndex = 2;
                    }
                } else if (command == 3) {
                    if (action == -3) {
                        // Turning sound off when it is already off returns without redrawing.
                        if (!GameCanvas.music.enabled) {
                            return;
                        }
                        GameCanvas.music.enabled = false;
                        GameCanvas.music.stopMusic();
                        showScreen(3);
                        GameCanvas.dialog.selectedIndex = 3;
                    } else if (action == -2) {
                        // Music is reloaded and restarted only when sound was off, so pressing
                        // again while it is on does not start a second playback.
                        if (!GameCanvas.music.enabled) {
                            GameCanvas.music.enabled = true;
                            music = GameCanvas.music.loadMidi("/mid/menu.mid");
                            MusicPlayer.startPlayback(music, true);
                            showScreen(3);
                            GameCanvas.dialog.selectedIndex = 3;
                        }
                    }
                }
                return;
            }
            // On the help screen any command returns to the main menu with the help entry
            // selected.
            if (this.state == 4) {
                showScreen(0);
                GameCanvas.dialog.selectedIndex = 3;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public final void onNetworkCommand(final byte command, final InputStream data) {
        System.out.println("NETWORK COMMAND " + command);
        // Code -1 comes from the network client when the connection fails or drops. An error
        // dialog replaces the current screen.
        if (command == -1) {
            try {
                GameCanvas.dialog.showTextWithTitle(this, "Ошибка", "Невозможно соединиться с сервером");
                try {
                    // Thrown and caught at once only to print the current call stack.
                    throw new Exception("networkCommand trace");
                } catch (Exception err) {
                    err.printStackTrace();
                }
            } catch (Exception err) {
                err.printStackTrace();

            }
            return;
        }
        if (command == 1) {
            try {
                // The first successful reply marks the account as existing and saves it, which
                // hides registration on the main menu from then on.
                if (!GameCanvas.hasAccount) {
                    GameCanvas.hasAccount = true;
                    GameCanvas.saveSettings();
                }
                final long serverTime = IoVectorUtil.readInt(data);
                // The server sends seconds, and the offset is kept in milliseconds. A server time
                // of 1000 with a local clock of 999000 ms gives an offset of 1000.
                GameCanvas.clockOffset = (serverTime) * 1000 - System.currentTimeMillis();
            } catch (Exception err) {
                err.printStackTrace();
            }
            // Play state 3 is queued even if reading the time failed, because this call sits
            // outside the try.
            Main.gameCanvas.queueState(3);
            return;
        }
        if (command == 4) {
            try {
                final int code = IoVectorUtil.readUnsignedByte(data);
                // A code of 16 or more means the text is read with readShortString, and smaller
                // codes use readByteString.
                final String message = code >= 16 ? IoVectorUtil.readShortString(data) : IoVectorUtil.readByteString(data);
                GameCanvas.dialog.showText(this, message);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }
}
