# LANmote pointer: relative moves drive the mouse pointer
touch.deviceType = pointer
device.internal = 0
