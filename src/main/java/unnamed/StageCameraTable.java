/*
 * Loads per-stage battle layouts from the CSV files named in a list file and pushes one layout
 * into the battle camera and battle slots. load reads each listed file, derives a numeric id from
 * its name and sorts its rows into boy slots, NPC slots and two camera rows; applyCamera later
 * looks up an id and copies that layout into BattleCamera's static framing fields and into
 * Battle.instance's slot arrays. count stays 0 until load has finished every file, and applyCamera
 * does nothing while it is 0.
 */
package unnamed;

import java.lang.reflect.Array;

public class StageCameraTable {
        public static final StageCameraTable INSTANCE = new StageCameraTable();
        int count;
        /**
         * Layout id for each file index, in list-file order.
         */
        int[] ids;
        /**
         * From each file's *camera row; applyCamera copies cameraZ to battleDistance, cameraYaw to
         * battleYaw, cameraRange to battlePitch, cameraOffsetY to battleRoll and cameraFov to
         * altFov.
         */
        Vec3[] cameraAt;
        float[] cameraZ;
        float[] cameraYaw;
        float[] cameraRange;
        float[] cameraOffsetY;
        float[] cameraFov;
        /**
         * From the *camera2 row, copied to battleTarget, targetDistance, targetYaw, targetPitch
         * and battleFov; this row has no offset-y value.
         */
        Vec3[] camera2At;
        float[] camera2Z;
        float[] camera2Yaw;
        float[] camera2Range;
        float[] camera2Fov;
        /**
         * Up to 6 NPC slots and 12 boy slots per file, each row with its position and heading.
         */
        int[] npcCounts;
        Vec3[][] npcPositions;
        float[][] npcAngles;
        int[] boyCounts;
        Vec3[][] boyPositions;
        float[][] boyAngles;

        StageCameraTable() {
        }

        /**
         * An id that is not found falls back to file index 0 rather than failing.
         */
        int findIndex(int x) {
            int found = ArrayUtil.searchRange(ids, 0, count, x);
            return found >= 0 ? found : 0;
        }

        public void load(ResourceLoader loader) {
            try {
                // Dimension pairs for Array.newInstance, filled below to build [fileCount][6] and
                // [fileCount][12] arrays.
                int[] boyAngleDims = new int[]{0, 0};
                int[] boyPositionDims = new int[]{0, 0};
                int[] npcAngleDims = new int[]{0, 0};
                int[] npcPositionDims = new int[]{0, 0};
                String[] files = AssetReader.readLines(loader, "haiti/" + "list.txt");
                int fileCount = files.length;
                ids = new int[fileCount];
                cameraAt = new Vec3[fileCount];
                cameraZ = new float[fileCount];
                cameraYaw = new float[fileCount];
                cameraRange = new float[fileCount];
                cameraOffsetY = new float[fileCount];
                cameraFov = new float[fileCount];
                camera2At = new Vec3[fileCount];
                camera2Z = new float[fileCount];
                camera2Yaw = new float[fileCount];
                camera2Range = new float[fileCount];
                camera2Fov = new float[fileCount];
                int[] newNpcCounts = new int[fileCount];
                npcPositionDims[0] = fileCount;
                npcPositionDims[1] = 6;
                npcCounts = newNpcCounts;
                npcAngleDims[0] = fileCount;
                npcAngleDims[1] = 6;
                // A file with more than 6 NPC rows or 12 boy rows overflows these arrays, and the
                // exception ends the whole load in the catch below.
                npcPositions = (Vec3[][]) Array.newInstance(Vec3.class, npcPositionDims);
                npcAngles = (float[][]) Array.newInstance(Float.TYPE, npcAngleDims);
                int[] newBoyCounts = new int[fileCount];
                boyPositionDims[0] = fileCount;
                boyPositionDims[1] = 12;
                boyCounts = newBoyCounts;
                boyAngleDims[0] = fileCount;
                boyAngleDims[1] = 12;
                boyPositions = (Vec3[][]) Array.newInstance(Vec3.class, boyPositionDims);
                boyAngles = (float[][]) Array.newInstance(Float.TYPE, boyAngleDims);
                for (int fileIndex = 0; fileIndex < files.length; ++fileIndex) {
                    String path = "haiti/" + files[fileIndex];
                    CsvReader reader = new CsvReader(loader, path);
                    int boyCount = 0;
                    int camera2Count = 0;
                    int cameraCount = 0;
                    int npcCount = 0;

                    while (reader.next()) {
                        // The id is recomputed from the file name on every row.
                        String name = AssetReader.readText(files[fileIndex]);
                        // layout size prefix selects the id range
                        int base = 10000;
                        if (name.indexOf("S_") >= 0) {
                            base = 0;
                        } else if (name.indexOf("M_") >= 0) {
                            base = 1000;
                        } else if (name.indexOf("L_") >= 0) {
                            base = 2000;
                        }

                        // The number is whatever follows the first 16 characters, the length of
                        // the pattern string; for a name such as battle_layout_M_12 that is 12, so
                        // with base 1000 the id is 1012. A non-numeric remainder throws and ends
                        // the load.
                        String number = name.substring("battle_layout_*_".length());
                        ids[fileIndex] = base + Integer.parseInt(number);
                        String npc = reader.getString("npc");
                        // "boy" is tested first because it also starts with "b"; other rows
                        // starting with "m" or "b" are NPC slots, *camera and *camera2 rows fill
                        // the camera fields, and any other row is ignored.
                        if (npc.startsWith("boy")) {
                            float x = reader.getFloat("x");
                            float z = reader.getFloat("z");
                            boyPositions[fileIndex][boyCount] = new Vec3(x, 0.0F, z);
                            boyAngles[fileIndex][boyCount] = reader.getFloat("角度");
                            ++boyCount;
                        } else if (!npc.startsWith("m") && !npc.startsWith("b")) {
                            if (npc.equals("*camera")) {
                                float atX = reader.getFloat("at.x");
                                float atY = reader.getFloat("at.y");
                                float atZ = reader.getFloat("at.z");
                                cameraAt[fileIndex] = new Vec3(atX, atY, atZ);
                                cameraZ[fileIndex] = reader.getFloat("z");
                                cameraYaw[fileIndex] = reader.getFloat("角度");
                                cameraRange[fileIndex] = reader.getFloat("あおり");
                                cameraOffsetY[fileIndex] = reader.getFloat("offset.y");
                                // The field-of-view column is optional and defaults to 60.
                                if (reader.has("画角")) {
                                    cameraFov[fileIndex] = reader.getFloat("画角");
                                } else {
                                    cameraFov[fileIndex] = 60.0F;
                                }

                                ++cameraCount;
                            } else if (npc.equals("*camera2")) {
                                float atX = reader.getFloat("at.x");
                                float atY = reader.getFloat("at.y");
                                float atZ = reader.getFloat("at.z");
                                camera2At[fileIndex] = new Vec3(atX, atY, atZ);
                                camera2Z[fileIndex] = reader.getFloat("z");
                                camera2Yaw[fileIndex] = reader.getFloat("角度");
                                camera2Range[fileIndex] = reader.getFloat("あおり");
                                if (reader.has("画角")) {
                                    camera2Fov[fileIndex] = reader.getFloat("画角");
                                } else {
                                    camera2Fov[fileIndex] = 60.0F;
                                }

                                ++camera2Count;
                            }
                        } else {
                            float x = reader.getFloat("x");
                            float z = reader.getFloat("z");
                            npcPositions[fileIndex][npcCount] = new Vec3(x, 0.0F, z);
                            npcAngles[fileIndex][npcCount] = reader.getFloat("角度");
                            ++npcCount;
                        }
                    }

                    boyCounts[fileIndex] = boyCount;
                    npcCounts[fileIndex] = npcCount;
                    // A missing camera row only logs a warning; that index keeps Java defaults,
                    // null vectors and 0 floats, which applyCamera then copies except for the null
                    // vectors.
                    if (cameraCount == 0 || camera2Count == 0) {
                        GameLoop.logWarning(MessageLog.getMessage(192), path);
                    }

                    GameLoop.runGc();
                }

                // Set only after every file has loaded, so a failure partway leaves the previous
                // count in place.
                count = files.length;
            } catch (Exception e) {
                GameLoop.logError(MessageLog.getMessage(193), e);
            }
        }

        /**
         * x is a layout id, not a file index; unknown ids resolve to the first file.
         */
        void applyCamera(int x) {
            if (count == 0) {
                return;
            }
            int index = findIndex(x);
            index %= count;
            // A null vector leaves the previous eye in place while the scalar fields are still
            // overwritten.
            if (cameraAt[index] != null) {
                BattleCamera.battleEye.set(cameraAt[index]);
            }
            BattleCamera.battleDistance = cameraZ[index];
            BattleCamera.battleYaw = cameraYaw[index];
            BattleCamera.battlePitch = cameraRange[index];
            BattleCamera.battleRoll = cameraOffsetY[index];
            BattleCamera.altFov = cameraFov[index];
            if (camera2At[index] != null) {
                BattleCamera.battleTarget.set(camera2At[index]);
            }
            BattleCamera.targetDistance = camera2Z[index];
            BattleCamera.targetYaw = camera2Yaw[index];
            BattleCamera.targetPitch = camera2Range[index];
            BattleCamera.battleFov = camera2Fov[index];
            // Array references, not copies: NPC slots go to the action queue, boy slots to the
            // battle itself with the boy angles in slotOffsets, so later writes through any holder
            // change this table's arrays.
            Battle.instance.actionQueue.slotPositions = npcPositions[index];
            Battle.instance.actionQueue.slotAngles = npcAngles[index];
            Battle.instance.actionQueue.slotCount = npcCounts[index];
            Battle.instance.slotPositions = boyPositions[index];
            Battle.instance.slotOffsets = boyAngles[index];
            Battle.instance.slotCount = boyCounts[index];
        }
    }
