# LANmote pointer, legacy form
touch.deviceType = pointer
device.internal = 0
